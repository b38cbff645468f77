/*
 * Saves and reads card swipe records in the Swipe table of the SQLCipher database passed to the
 * constructor. Swipe times arrive as date-time strings and are converted to milliseconds by
 * DateUtils2, both on insert and on lookup. When swipes are read back, only the millisecond time
 * is available.
 */
package app.db.dao;

import app.cards.util.DateUtils2;
import app.database.HceDatabaseHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.models.Swipe;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class SwipeRepo {

    private SQLiteDatabase database;

    public SwipeRepo(SQLiteDatabase database){
        this.database = database;
    }

    /**
     * Both insertSwipe and findSwipeId use this conversion, so looking up a date-time string
     * matches the SwipeTime stored for that same string.
     */
    private long toMillis(String swipeDateTime){
        return DateUtils2.parseToMillis(swipeDateTime);
    }

    private Swipe readSwipe(Cursor cursor){
        Swipe swipe = new Swipe();
        swipe.swipeTypeCode = cursor.getString(cursor.getColumnIndex("SwipeType"));
        swipe.locationName = cursor.getString(cursor.getColumnIndex("locationName"));
        swipe.swipeDateTimeInMS = cursor.getLong(cursor.getColumnIndex("SwipeTime"));
        swipe.readerName = cursor.getString(cursor.getColumnIndex("readerName"));
        // Only the millisecond time is stored, so the string form is left null when a swipe is
        // read.
        swipe.swipeDateTime = null;
        return swipe;
    }

    public long insertSwipe(Swipe swipe) throws SQLException {
        ContentValues vals = new ContentValues();
        vals.put("CardSerialNumber", swipe.cardSerialNumber);
        vals.put("SwipeType", swipe.swipeTypeCode);
        vals.put("SwipeTime", toMillis(swipe.swipeDateTime));
        vals.put("locationName", swipe.locationName);
        vals.put("readerName", swipe.readerName);
        vals.put("longitude", swipe.longitude);
        vals.put("latitude", swipe.latitude);
        vals.put("swipeSchemeID", swipe.globalSchemeID);
        long swipeID = this.database.insertOrThrow("Swipe", null,vals);
        // insertOrThrow raises an exception on failure. A non-positive id is turned into 0, so
        // callers test for 0.
        if( swipeID < 1) {
            return 0;
        }
        return swipeID;
    }

    public long countSwipes() {
        SQLiteStatement compiledStatement = database.compileStatement("select count(*) from Swipe");
        long count = compiledStatement.simpleQueryForLong();
        compiledStatement.close();
        return count;
    }

    public void deleteAllSwipes() {
        this.database.delete("Swipe", null, null);
    }

    public long findSwipeId(String swipeDateTime, String serialNo) {
        long id = -1;
        // The converted time is written into the where text as a number, while the serial number
        // is bound as an argument. Returns -1 when no swipe has both this time and this serial.
        String selection = String.format(
                "%s = %s AND %s = ?",
                "SwipeTime", String.valueOf(toMillis(swipeDateTime)),
                "CardSerialNumber" );
        String[] args = {String.valueOf(serialNo)};

        Cursor cursor = database.query("Swipe", new String[]{"_id"}, selection, args, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return id;
    }

    public Swipe getLatestSwipe(){
        // Sorting by SwipeTime in descending order puts the newest swipe first. Returns null when
        // the table is empty.
        Cursor cursor = database.query( "Swipe", HceDatabaseHelper.getSwipeColumns(), null, null, null, null, "SwipeTime DESC");
        Swipe swipe = null;
        if(cursor.moveToFirst()){
            swipe = readSwipe(cursor);
        }
        cursor.close();
        return swipe;
    }
}
