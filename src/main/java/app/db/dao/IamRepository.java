/*
 * Keeps in-app notifications and in-app message event stats in the Notifications and IAMStats
 * tables. Notifications are soft-deleted by stamping IAMDateDeleted and marked read by stamping
 * IAMDateRead, where NULL or 0 means not yet. Counts and list queries skip soft-deleted rows,
 * deleteDeletedNotifications purges them and undeleteAllNotifications restores them. Listing joins
 * each notification to its scheme and enrolment to bring in the icon, website and member number.
 * Enums are persisted as their ordinal and turned back by indexing values(), so reordering
 * IAMAppEventType or LogoType changes what stored rows mean.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.global.IAMAppEventType;
import android.rpl.skillswallet.global.LogoType;
import android.rpl.skillswallet.models.IAMStat;
import android.rpl.skillswallet.models.RichNotificationOptions;
import android.rpl.skillswallet.models.ServerNotification;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import timber.log.Timber;

import app.cards.util.DateUtils2;
import com.google.gson.Gson;
import crash.reporting.core.ErrorReporter;

public class IamRepository {
    private static String  TAG = "IAM_Repo";
    private SQLiteDatabase database;
    /**
     * Scheme and enrolment columns are selected next to every notification column, so
     * toServerNotification can read them from the same row.
     */
    private String baseSelect = "SELECT iam.*, scheme.Icon, scheme.GlobalSchemeID, scheme.SchemeURL, enrolment.EnroledSchemeNumber";
    /**
     * The LEFT OUTER JOINs keep notifications that have no scheme or no enrolment; their joined
     * columns come back NULL.
     */
    private String joinedSelect = baseSelect + " FROM Notifications iam LEFT OUTER JOIN Scheme scheme ON iam.NotiScheme=scheme._id LEFT OUTER JOIN SchemeEnrolment enrolment ON scheme._id=enrolment.EnroledScheme";

    public IamRepository(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Maps one IAMStats row. An iamEventType outside the enum's range makes values()[type] throw
     * ArrayIndexOutOfBoundsException.
     */
    private IAMStat toIamStat(Cursor c){
        String id = c.getString(c.getColumnIndex("iamId"));
        int type = c.getInt(c.getColumnIndex("iamEventType"));
        IAMAppEventType iamType = IAMAppEventType.values()[type];
        long timestamp = c.getLong(c.getColumnIndex("iamEventOccurredAt"));

        IAMStat iam = new IAMStat(id, iamType, timestamp);
        iam.setId(c.getLong(c.getColumnIndex("_id")));
        iam.setComponentID(c.getString(c.getColumnIndex("iamComponentId")));
        return iam;
    }

    /**
     * Expects a row shaped by joinedSelect, since it reads the joined scheme and enrolment columns
     * by name.
     */
    private ServerNotification toServerNotification(Cursor c){
        long id = c.getLong(c.getColumnIndex("_id"));
        String requestID = c.getString(c.getColumnIndex("requestID"));
        Long timestamp = c.getLong(c.getColumnIndex("timestamp"));
        String title = c.getString(c.getColumnIndex("NotiTitle"));
        String message = c.getString(c.getColumnIndex("NotiMsg"));
        String globalSchemeID = c.getString(c.getColumnIndex("GlobalSchemeID"));
        String schemeUserAccountNumber = c.getString(c.getColumnIndex("EnroledSchemeNumber"));
        LogoType logoType = null;
        // A NULL logo type stays null rather than turning into ordinal 0.
        if (!c.isNull(c.getColumnIndex("NotiLogoType"))) {
            int logoTypeInt = c.getInt(c.getColumnIndex("NotiLogoType"));
            logoType = LogoType.values()[logoTypeInt];
        }
        long receivedDate = c.getLong(c.getColumnIndex("NotiReceivedDate"));
        long dateRead = c.getLong(c.getColumnIndex("IAMDateRead"));
        String optionsJson = c.getString(c.getColumnIndex("RichNotificationOptionsJSON"));
        RichNotificationOptions options = null;
        if (optionsJson != null) {
            Gson m = new Gson();
            // Malformed options JSON is printed and dropped, leaving options null instead of
            // failing the whole row.
            try{
                options = m.fromJson(optionsJson, RichNotificationOptions.class);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        ServerNotification serverNotification = new ServerNotification(requestID, timestamp, title, message, globalSchemeID, logoType, receivedDate, dateRead, options, schemeUserAccountNumber);
        serverNotification.setId(id);

        // Icon and website are read only when the join found a scheme with a global id.
        if (globalSchemeID != null) {
            serverNotification.setLogoBase64(c.getString(c.getColumnIndex("Icon")));
            serverNotification.setSchemeWebsiteURL(c.getString(c.getColumnIndex("SchemeURL")));
        }

        return serverNotification;
    }

    /**
     * schemeID may be null, which leaves NotiScheme NULL, so the notification joins to no scheme.
     */
    public void insertNotification(ServerNotification sn, Integer schemeID) {
        ContentValues values = new ContentValues();
        Integer logoType = null;
        if (sn.getNotificationLogoType() != null) {
            logoType = sn.getNotificationLogoType().ordinal();
        }

        values.put("NotiReceivedDate", sn.getReceivedMS());
        values.put("requestID", sn.getRequestId());
        values.put("NotiTitle", sn.getTitle());
        values.put("NotiMsg", sn.getMessage());
        values.put("NotiLogoType", logoType);
        values.put("NotiScheme", schemeID);
        values.put("RichNotificationOptionsJSON", sn.getRichNotificationOptionsJSON());
        values.put("IAMDateRead", sn.getReadMS());
        // New rows start as not deleted; 0 is the same live marker that the count and list queries
        // accept.
        values.put("IAMDateDeleted", 0);
        values.put("timestamp", sn.getTimestamp());
        long rowID = database.insertOrThrow("Notifications", null, values);
        Timber.tag(TAG).d("Added [%s] as id: %s", sn.getTitle(), rowID);
    }

    /**
     * Passes null as componentID, so iamComponentId is stored as null.
     */
    public void addIamStat (String iamID, IAMAppEventType iamAppEventType) { this.insertIamStat(iamID, iamAppEventType, null); }

    /**
     * The event time is taken when the row is written, not supplied by the caller.
     */
    public void insertIamStat(String iamID, IAMAppEventType iamAppEventType, String componentID) {
        ContentValues values = new ContentValues();

        values.put("iamId", iamID);
        values.put("iamEventType", iamAppEventType.ordinal());
        values.put("iamComponentId", componentID);
        values.put("iamEventOccurredAt", System.currentTimeMillis());

        long rowID = database.insertOrThrow("IAMStats", null, values);
        Timber.tag(TAG).d("Added [%s] as id: %s", iamID, rowID);
    }

    public long countNotifications(){
        // Counts rows that are not soft-deleted, read and unread alike.
        String sql = "select count(*) from Notifications WHERE IAMDateDeleted is null OR IAMDateDeleted = 0";
        SQLiteStatement statment = database.compileStatement(sql);
        long res = statment.simpleQueryForLong();
        statment.close();
        return res;
    }

    public void deleteAllNotifications()
    {
        // Hard-deletes every notification, live or soft-deleted.
        database.delete("Notifications", null, null);
    }

    public void deleteIamStats(List<IAMStat> iamStats)
    {
        Timber.tag("IAMMan").d("Deleting %s IAMStats.", iamStats.size());
        // Runs one delete statement per stat, matched on the _id that toIamStat filled in.
        for (IAMStat iam : iamStats) {
            String[] params = {String.valueOf(iam.getId())};
            database.delete("IAMStats", "_id = ?", params);
        }
    }

    public void deleteDeletedNotifications()
    {
        // Purges rows soft-deleted by markNotificationDeleted; rows holding 0 or NULL stay.
        int rows = database.delete("Notifications", "IAMDateDeleted > 0", null);
        Timber.tag(TAG).d("%d message rows deleted", rows);
    }

    /**
     * Matches soft-deleted rows too, so a request id that was received and then deleted still
     * counts as present.
     */
    public boolean hasNotification(String requestId) {
        String whereClause = "requestID= ?";
        Cursor cursor = database.query("Notifications", new String[] {"requestID"}, whereClause, new String[] {String.valueOf(requestId)}, null, null, null);

        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns live notifications newest first. It gives an empty list when there are none and null
     * if the query or mapping fails, so callers must tell those two cases apart.
     */
    public List<ServerNotification> getNotifications(){
        Cursor c = null;
        List<ServerNotification> messages = new ArrayList<ServerNotification>();
        try {
            c = database.rawQuery(joinedSelect + " WHERE IAMDateDeleted is null OR IAMDateDeleted = 0 ORDER BY NotiReceivedDate DESC", null);

            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    ServerNotification iam = toServerNotification(c);
                    messages.add(iam);
                    c.moveToNext();
                }
            }
        }
        catch (Exception ex){
            ErrorReporter.report(new Throwable("Exception thrown when selecting notifications from the db. See inner exception for more.", ex));
            return null;
        }
        finally{
            if (c != null) c.close();
        }
        return messages;
    }

    /**
     * Same contract as getNotifications: an empty list when the table is empty, null on failure.
     */
    public List<IAMStat> getIamStats(){
        Cursor c = null;
        List<IAMStat> iams = new ArrayList<>();

        try {
            c = database.rawQuery("SELECT * FROM IAMStats", null);
            if(c.moveToFirst()){
                for (int i = 0; i < c.getCount(); i++) {
                    IAMStat iam = toIamStat(c);
                    iams.add(iam);
                    c.moveToNext();
                }
            }
        }
        catch (Exception ex){
            ErrorReporter.report(new Throwable("Exception thrown when selecting all IAMStats from the db. See inner exception for more.", ex));
            return null;
        }
        finally{
            if (c != null) c.close();
        }
        return iams;
    }

    /**
     * Returns null both when no live notification exists and when the query fails, after reporting
     * the error.
     */
    public ServerNotification getLatestNotification(){

        ServerNotification message = null;

        Cursor c = null;
        try{
            c = database.rawQuery(joinedSelect + " WHERE IAMDateDeleted is null OR IAMDateDeleted = 0 ORDER BY NotiReceivedDate DESC LIMIT 1", null);

            if(c.moveToFirst()) {
                message = toServerNotification(c);
            }
        }
        catch(Exception e) {
            ErrorReporter.report(new Throwable("Exception thrown when selecting the latest notification from the db. See inner exception for more.", e));
        }
        finally{
            if (c != null) c.close();
        }

        return message;
    }

    public void markNotificationDeleted(long notificationID)
    {
        ContentValues values = new ContentValues();
        // The current time from DateUtils2 becomes the deletion mark, which
        // deleteDeletedNotifications treats as deleted when it is above zero.
        values.put("IAMDateDeleted", DateUtils2.now());

// updating row
        String[] params = {String.valueOf(notificationID)};
        int rows = database.update("Notifications", values, "_id = ?", params);
        Timber.tag(TAG).d("%d message rows updated", rows);
    }

    public void markNotificationRead(long notificationID)
    {
        ContentValues values = new ContentValues();
        values.put("IAMDateRead", DateUtils2.now());

// updating row
        String params[] = {String.valueOf(notificationID), "0"};
        // Only an unread row is stamped, so the first read time is kept; a second call on the same
        // id updates 0 rows.
        int rows = database.update("Notifications", values, "_id = ? AND (IAMDateRead is null OR IAMDateRead = ?)", params);
        Timber.tag(TAG).d("%d rows updated", rows);
    }

    public long countUnreadNotifications(){
        // Unread means both not soft-deleted and IAMDateRead NULL or 0.
        String sql = "select count(*) from Notifications WHERE (IAMDateDeleted is null OR IAMDateDeleted = 0) AND (IAMDateRead is null OR IAMDateRead = 0)";
        SQLiteStatement statment = database.compileStatement(sql);
        long res = statment.simpleQueryForLong();
        statment.close();
        return res;
    }

    public void undeleteAllNotifications()
    {
        ContentValues values = new ContentValues();
        // Resetting to 0 restores every soft-deleted row that has not yet been purged.
        values.put("IAMDateDeleted", 0);

        int rows = database.update("Notifications", values, null, null);
        Timber.tag(TAG).d("%d message rows updated", rows);
    }
}
