package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.global.DataKind;
import android.rpl.skillswallet.global.PartyType;
import android.rpl.skillswallet.models.Applet;
import android.rpl.skillswallet.models.DataStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Applet data access object.
 */
public class AppletDao {
    private SQLiteDatabase database;

    /**
     * Creates a new data access object for applets.<br>
     * Applets belong to cards, although there could be many applets for each card.
     * @param database the writable database
     */
    public AppletDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Reads an applet row into an applet instance.<br>
     * No SQL check is performed on the validity of the command.<br>
     * This command does not setup the applet datastores or indeed move to the next row of the cursor.
     * @param cursor the cursor pointing to the next applet to read
     * @return the applet
     */
    private Applet readApplet(Cursor cursor) {
        Applet applet = new Applet();
        applet.AppletID = cursor.getInt(cursor.getColumnIndex("_id"));
        applet.CardID = cursor.getInt(cursor.getColumnIndex("CardID"));
        applet.AID = cursor.getString(cursor.getColumnIndex("AppletAID"));
        applet.AppletLoadName = cursor.getString(cursor.getColumnIndex("appletLoadName"));
        // AppletType is stored as the PartyType ordinal, so reordering or inserting constants
        // changes what existing rows mean. An out-of-range stored value throws
        // ArrayIndexOutOfBoundsException.
        applet.AppletType = PartyType.values()[cursor.getInt(cursor.getColumnIndex("AppletType"))];
        return applet;
    }

    /**
     * Inserts an applet into the database.
     * @param applet the applet to be saved
     * @throws SQLException
     */
    public void insertApplet(Applet applet) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("CardID", applet.CardID);
        cv.put("AppletAID", applet.AID);
        cv.put("AppletType", applet.AppletType.ordinal());
        cv.put("appletLoadName", applet.AppletLoadName);
        long insertId = database.insertOrThrow("CardApplet", null, cv);
        // The generated row id is written back into the applet before the datastore rows are
        // inserted, because each of them references it through CardAppletID.
        applet.AppletID = insertId;
        // for each of the applets XML data and image data - save the datastore
        for (DataStore elem : applet.AppletData) {
            cv = new ContentValues();
            cv.put("CardAppletID", applet.AppletID);
            cv.put("IndexID", elem.ID);
            cv.put("DatastoreBytes", elem.Data);
            cv.put("Type", DataKind.XMLData.ordinal());
            database.insertOrThrow("AppletDataStore", null, cv);
        }

        for (DataStore elem : applet.ImageData) {
            cv = new ContentValues();
            cv.put("CardAppletID", applet.AppletID);
            cv.put("IndexID", elem.ID);
            cv.put("DatastoreBytes", elem.Data);
            cv.put("Type", DataKind.ImageData.ordinal());
            database.insertOrThrow("AppletDataStore", null, cv);
        }
    }

    /**
     * Deletes an applet by card ID.
     * @param cardID identifies the card
     * @throws SQLException
     */
    public void deleteByCardId(long cardID) throws SQLException {
        String[] whereArgs = { String.valueOf(cardID) };
        // This removes only CardApplet rows. Rows in AppletDataStore are not touched by this
        // statement.
        database.delete("CardApplet", "CardID = ?", whereArgs);
    }

    /**
     * Gets all the applets associated with a card.<br>
     * Any applet datastores are also loaded.
     * @param cardID identifies the card
     * @return the list of applets
     */
    public List<Applet> getAppletsByCardId(long cardID) {
        List<Applet> applets = new ArrayList<Applet>();
        // read the card, plus its applet information
        String query = "SELECT applet.* FROM Card card JOIN CardApplet applet ON card._id=applet.CardID WHERE card._id=?";
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(cardID) });

        while (cursor.moveToNext()) {
            Applet applet = readApplet(cursor);
            applets.add(applet);
        }

        cursor.close();

        // if the card is not found or has no applets - return
        if (applets.size() == 0) {
            return applets;
        }

        // populate each applet with its XML and images
        for (Applet applet : applets) {
            query = "SELECT * FROM AppletDataStore WHERE CardAppletID = ?";

            // One query is made per applet, and datastores are appended in the order the cursor
            // returns them.
            Cursor mDataStoreCursor = database.rawQuery(query, new String[] { String.valueOf(applet.AppletID) });
            while (mDataStoreCursor.moveToNext()) {
                // XML and image data are kept in the same table but are for different purposes
                int index = mDataStoreCursor.getInt(mDataStoreCursor.getColumnIndex("IndexID"));
                byte[] data = mDataStoreCursor.getBlob(mDataStoreCursor.getColumnIndex("DatastoreBytes"));
                int type = mDataStoreCursor.getInt(mDataStoreCursor.getColumnIndex("Type"));

                DataStore store = new DataStore(index, data);
                // Any Type other than the XMLData ordinal is treated as image data.
                if (DataKind.values()[type] == DataKind.XMLData) {
                    applet.AppletData.add(store);
                } else {
                    applet.ImageData.add(store);
                }
            }
            mDataStoreCursor.close();
        }

        return applets;
    }
}
