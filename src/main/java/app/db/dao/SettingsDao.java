package app.db.dao;

import app.cards.util.DateUtils2;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.global.PrefKey;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Settings data access object.
 */
public class SettingsDao {
    /**
     * The database is handed in by the caller, and nothing in this class opens or closes it.
     */
    private SQLiteDatabase database;

    /**
     * Creates a new settings data access object.
     * @param database the database
     */
    public SettingsDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Sets up any default values for app settings.
     */
    public void initDefaults() {

        // All settings are columns of a single AppSettings row, and this insert creates that row.
        // Readers use LIMIT 1 and setters update with no WHERE clause, so every row would be
        // changed if there were more than one.
        ContentValues cv = new ContentValues();
        cv.put("isAuthorised", 0);
        cv.put("showMobileNag", 1);
        cv.put("UnreadSkillSightDataChanges", 0);
        // insertOrThrow raises on failure instead of returning -1. Calling this again adds another
        // row unless the table's constraints reject it.
        database.insertOrThrow("AppSettings", null, cv);
    }

    /**
     * Count the number of rows in the settings table.
     * @return the number of rows
     */
    public long countRows() {
        // A count of 0 means the settings row from initDefaults does not exist yet.
        String sql = "select count(*) from AppSettings";
        SQLiteStatement statement = database.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Fetches a settings boolean value.
     * @param key the preference key <b>ensure it is a boolean key</b>
     * @param defaultValue the default value to be returned if the value in this table is null or not found
     * @return the value with the default value if not found
     */
    public boolean getBoolean(PrefKey key, boolean defaultValue) {
        String columnName = null;
        boolean value = defaultValue;
        // Column names come only from this switch, never from the caller, so the concatenated SQL
        // below can only name these fixed columns.
        switch (key) {
        case isAuthorised:
            columnName = "isAuthorised";
            break;
        case showMobileNag:
            columnName = "showMobileNag";
            break;
        case SkillSightDataChanges:
            columnName = "UnreadSkillSightDataChanges";
            break;
        default:
            // A key that is not a boolean setting returns the default without querying.
            return value;
        }

        String query = "SELECT " + columnName + " FROM AppSettings LIMIT 1";
        // execute query and read result
        Cursor cursor = database.rawQuery(query, null);
        // An empty table or a NULL column leaves the default. Only a stored 1 reads as true, and
        // any other integer reads as false.
        if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex(columnName))) {
            value = cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
        }
        cursor.close();
        return value;
    }

    /**
     * Fetches a settings date value.
     * @param key the preference key <b>ensure it is a date key</b>
     * @return the value or null if not found or not known key
     */
    public Date getDate(PrefKey key) {
        String columnName = null;
        switch (key) {
        case SchemeInfo:
            columnName = "SchemeConfigLastUpdated";
            break;
        case Swipes:
            columnName = "SwipesLastUpdated";
            break;
        default:
            return null;
        }

        String query = "SELECT " + columnName + " FROM AppSettings LIMIT 1";
        Date returnVal = null;
        // execute query and read result
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            long timestamp = cursor.getLong(cursor.getColumnIndex(columnName));
            // A stored value of 0 or below is treated as unset and gives null, not a Date at the
            // epoch.
            if (timestamp > 0) {
                returnVal = new Date(timestamp);
            }
        }
        cursor.close();

        return returnVal;
    }

    /**
     * Fetches a settings string value.
     * @param key the preference key <b>ensure it is a string key</b>
     * @return the value or null if not found or not known key
     */
    public String getString(PrefKey key) {
        String columnName = null;
        switch (key) {
        case iamDeltaToken:
            columnName = "IAMDeltaToken";
            break;
        case vircardaServerRegionCode:
            columnName = "serverRegion";
            break;
        case vircardaServerURL:
            columnName = "serverURL";
            break;
        default:
            return null;
        }

        String query = "SELECT " + columnName + " FROM AppSettings LIMIT 1";
        String returnVal = null;
        // execute query and read result
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            returnVal = cursor.getString(cursor.getColumnIndex(columnName));
        }
        cursor.close();

        return returnVal;
    }

    /**
     * Saves a settings boolean value.
     * @param value the value
     * @param key the preference key <b>ensure it is a boolean key</b>
     */
    public void setBoolean(boolean value, PrefKey key) {

        ContentValues cv = new ContentValues();
        switch (key) {
        case isAuthorised:
            cv.put("isAuthorised", value ? 1 : 0);
            break;
        case showMobileNag:
            cv.put("showMobileNag", value ? 1 : 0);
            break;
        case SkillSightDataChanges:
            cv.put("UnreadSkillSightDataChanges", value ? 1 : 0);
            break;
        default:
            return;
        }
        // With no WHERE clause, the update writes every row. If initDefaults has not run, nothing
        // is written and no error is raised.
        database.update("AppSettings", cv, null, null);
    }

    /**
     * Saves a settings datetime value.
     * @param value the datetime string
     * @param key the preference key <b>ensure it is a date key</b>
     */
    public void setDate(String value, PrefKey key) {

        ContentValues cv = new ContentValues();
        // A null value writes nothing, so the stored date is kept.
        if (value != null) {
            // The stored column holds milliseconds, which getDate turns back into a Date.
            long milliseconds = DateUtils2.parseToMillis(value);
            switch (key) {
            case SchemeInfo:
                cv.put("SchemeConfigLastUpdated", milliseconds);
                break;
            case Swipes:
                cv.put("SwipesLastUpdated", milliseconds);
                break;
            default:
                return;
            }
            database.update("AppSettings", cv, null, null);
        }
    }

    /**
     * Saves a settings string value.
     * @param value the value
     * @param key the preference key <b>ensure it is a string key</b>
     */
    public void setString(String value, PrefKey key) {
        ContentValues cv = new ContentValues();
        switch (key) {
        case iamDeltaToken:
            cv.put("IAMDeltaToken", value);
            break;
        case vircardaServerRegionCode:
            cv.put("serverRegion", value);
            break;
        case vircardaServerURL:
            cv.put("serverURL", value);
            break;
        default:
            return;
        }
        // Passing a null value puts NULL in the column, which getString then returns as null.
        database.update("AppSettings", cv, null, null);
    }
}
