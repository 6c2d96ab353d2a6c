/*
 * Plain Serializable value object, not stored by Realm, carrying one entry's date, kind, fare,
 * remaining amount and several flags. It has no logic of its own: callers fill it through setters
 * and read it back through getters. Being Serializable lets it be passed as a parameter.
 */
package jp.quamerix.okica.machinaka.model;

import java.io.Serializable;
import java.util.Date;

/**
 * タッチパネルリクエスト要求でパラメータとして渡す
 */
public class Result implements Serializable {
    /**
     * Unset fields keep Java defaults, so a new Result has a null date and kind, a fare and remain
     * of 0, and every flag false.
     */
    private Date date;
    private String kind;
    /**
     * fare and remain are plain ints with no range check, so negative values are stored as given.
     */
    private int fare;
    private int remain;
    private boolean isDetail;
    private boolean isCommuterPass;
    private boolean isStation;
    private boolean isSF;
    private boolean isEnter;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public int getFare() {
        return fare;
    }

    public void setFare(int fare) {
        this.fare = fare;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public boolean isDetail() {
        return isDetail;
    }

    public void setDetail(boolean detail) {
        isDetail = detail;
    }

    public boolean isCommuterPass() {
        return isCommuterPass;
    }

    public void setCommuterPass(boolean commuterPass) {
        isCommuterPass = commuterPass;
    }

    public boolean isStation() {
        return isStation;
    }

    public void setStation(boolean station) {
        isStation = station;
    }

    public boolean isSF() {
        return isSF;
    }

    public void setSF(boolean SF) {
        isSF = SF;
    }

    public boolean isEnter() {
        return isEnter;
    }

    public void setEnter(boolean enter) {
        isEnter = enter;
    }
}
