/*
 * Binds Result entries to rows of the low_item layout for a ListView, showing date, kind and fare.
 * Rows are recycled through a ViewHolder kept in each view's tag, and every bind rewrites all
 * three texts, so a recycled row keeps nothing from its previous item.
 */
package jp.quamerix.okica.machinaka;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.quamerix.okica.machinaka.model.Result;

public class ResultAdapter extends BaseAdapter {

    private ArrayList<Result> arrayList;
    private LayoutInflater inflater;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdfDetail = new SimpleDateFormat("yyyy/M/d HH:mm");

    ResultAdapter(Context c, ArrayList<Result> arrayList) {
        inflater = LayoutInflater.from(c);
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Result getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the layout parameters on the layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.low_item, null);
            holder = new ViewHolder();
            holder.date = convertView.findViewById(R.id.date);
            holder.kind = convertView.findViewById(R.id.kind);
            holder.fare = convertView.findViewById(R.id.fare);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (getItem(position).isDetail()) {
            holder.date.setText(sdfDetail.format(getItem(position).getDate()));
        } else {
            holder.date.setText(sdf.format(getItem(position).getDate()));
        }
        holder.kind.setText(getItem(position).getKind());
        // A fare of 0 shows the "--円" placeholder instead of an amount; a fare of 150 shows
        // "150円".
        if (getItem(position).getFare()==0){
            holder.fare.setText("--円");
        } else {
            holder.fare.setText(getItem(position).getFare() + "円");
        }
        // Checked after the fare, so a commuter-pass row always shows 定期 whatever its fare.
        if (getItem(position).isCommuterPass()){
            holder.fare.setText("定期");
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView date;
        TextView kind;
        TextView fare;
    }
}
