/*
 * Decodes one 16-byte FeliCa block into date, balance, fare and flag fields, then turns them into
 * a Result. parse picks the decoder by kind: 1 fills the SF log fields through init, and 2 fills
 * the gate fields through initTicketGateLog. Callers then use format() for kind 1 and
 * formatTicketGate() for kind 2, each reading only the fields its decoder set. Multi-byte values
 * are assembled by toInt from byte indexes relative to the block offset.
 */
package jp.quamerix.okica.machinaka;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.quamerix.okica.machinaka.model.Result;

@SuppressWarnings("unused")
class RecordFormat {

    private boolean isEnter;

    private boolean isStation;
    private boolean isSF;
    private boolean isCommuterPass; //定期

    /**
     * Both formats parse in the default time zone, which isSameDate in MainActivity also uses.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/M/d" );
    private SimpleDateFormat sdfDetail = new SimpleDateFormat( "yyyy/M/d HH:mm" );

    private int fare;
    private int remain;

    /**
     * year holds the 7-bit value from the card; it is prefixed with "20" when formatted.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    private String kind; // 種別（モノレール・バス・その他）

    /**
     * Looked up with the device-type byte of a gate record to set isStation.
     */
    @SuppressWarnings( "SpellCheckingInspection" )
    private static final ArrayList<Integer> STATION_CODE = new ArrayList<>();

    static {
        // 駅務機器の機器種別コード
        STATION_CODE.add( 0x01 );
        STATION_CODE.add( 0x05 );
        STATION_CODE.add( 0x07 );
        STATION_CODE.add( 0x09 );
        STATION_CODE.add( 0x0B );
        STATION_CODE.add( 0x0D );
        STATION_CODE.add( 0x0F );
        STATION_CODE.add( 0x11 );
        STATION_CODE.add( 0x13 );
        STATION_CODE.add( 0x15 );
        STATION_CODE.add( 0x17 );
        STATION_CODE.add( 0x19 );
        STATION_CODE.add( 0x1B );
        STATION_CODE.add( 0x1D );
        STATION_CODE.add( 0x1F );
        STATION_CODE.add( 0x63 );

        STATION_CODE.add( 0xFA );
        STATION_CODE.add( 0xFB );
        STATION_CODE.add( 0xFE );
        STATION_CODE.add( 0xFF );
    }

    private RecordFormat() {}

    /**
     * Any kind other than 1 or 2 returns a record with every field at its default.
     */
    @SuppressWarnings( "unused" )
    static RecordFormat parse( byte[] data, int offset, int kind ) {
        final RecordFormat rf = new RecordFormat();
        if(kind == 1) {
            rf.init(data, offset);
        } else if(kind == 2) {
            rf.initTicketGateLog(data, offset);
        }
        return rf;
    }

    private void init( byte[] data, int offset ) {
        fareKind = data[offset+1];
        // Bytes 4-5 form a 16-bit date with 7 bits of year, 4 of month and 5 of day; the value
        // 0x0025 gives year 0, month 1 and day 5.
        final int date = toInt( data, offset, 4, 5 );
        year = ( date >> 9 ) & 0x007f;
        month = ( date >> 5 ) & 0x000f;
        day = date & 0x001f;
        Log.v("RecordFormat:init", "20" + year + "/" + month + "/" + day);
        // Bytes 10-12 are read low byte first: bytes 0x10, 0x27, 0x00 give 0x002710 = 10000.
        remain = toInt( data, offset, 12, 11, 10 );
        // Only two bits of the byte survive the shift, so code is 0-3, and 0 leaves kind null.
        final int code = ( toInt( data, offset, 15 ) >> 6 ) & 0x000f;
        if ( code == 1 ) {
            kind = "モノレール";
        } else if ( code == 2 ) {
            kind = "バス";
        } else if ( code == 3 ) {
            kind = "その他";
        }
    }

    private void initTicketGateLog( byte[] data, int offset) {
        final int date = toInt( data, offset, 6, 7 );
        year = ( date >> 9 ) & 0x007f;
        month = ( date >> 5 ) & 0x000f;
        day = date & 0x001f;
        Log.v("RecordFormat:initGate", "20" + year + "/" + month + "/" + day);
        // Bytes 8 and 9 are BCD: 0x23 gives 2*10+3 = 23.
        int h1 = (data[offset + 8] >> 4) & 0x000f;
        int h2 = data[offset + 8] & 0x000f;
        hour = h1 * 10 + h2;
        int m1 = (data[offset + 9] >> 4) & 0x000f;
        int m2 = data[offset + 9] & 0x000f;
        minute = m1 * 10 + m2;
        // The fare is two bytes with the low byte at index 10.
        fare = toInt(data, offset, 11, 10);
        int stationCode = data[offset + 3] & 0xff;
        if (STATION_CODE.contains(stationCode)) isStation = true;

        // Byte 0 carries the flags: bit 5 for SF use, bit 6 for commuter pass, and bit 7 clear for
        // an entry.
        isSF = ((data[offset + 0] >> 5) & 0x01) == 1;
        isCommuterPass = ((data[offset + 0] >> 6) & 0x01) == 1;
        isEnter = ((data[offset + 0] >> 7) & 0x01) == 0;
    }

    private int fareKind; // 運賃種別

    @SuppressWarnings( "SameParameterValue" )
    private int toInt( byte[] data, int offset, int... index ) {
        int value = 0;
        for ( int i : index ) {
            value <<= 8;
            value += data[offset+i] & 0xff;
        }
        return value;
    }

    /**
     * Only the listed fareKind values produce a Result; any other record returns null, and
     * MainActivity.parse drops it. A date string that fails to parse throws ParseException to the
     * caller.
     */
    Result format() throws ParseException {
        final Result result = new Result();
        if ( fareKind == 1 || fareKind == 6 || fareKind == 15 || fareKind == 23 || fareKind == 29 ) {
            result.setDate( sdf.parse( "20" + year + "/" + month + "/" + day ) );
            result.setCommuterPass(false);
            result.setKind(kind);
        } else {
            return null;
        }

        if ( result.getDate() == null ) return null;
        return result;
    }

    /**
     * Unlike format(), no record is filtered out by kind; the commuter-pass flag and fare are
     * copied so MainActivity can set apart commuter-pass gate records, and the date carries hour
     * and minute.
     */
    Result formatTicketGate() throws ParseException {
        Result result = new Result();
        result.setCommuterPass(isCommuterPass);
        result.setFare(fare);
        result.setDetail(true);
        result.setDate(sdfDetail.parse("20" + year + "/" + month + "/" + day + " " + hour + ":" + minute));
        if (result.getDate() == null) return null;
        return result;
    }
}
