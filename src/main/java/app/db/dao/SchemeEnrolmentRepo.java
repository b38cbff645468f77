/*
 * Reads and writes scheme enrolment rows in the SchemeEnrolment table of the SQLCipher database
 * passed to the constructor. Each enrolment points at a Scheme row through EnroledScheme, which
 * holds the Scheme _id, so the two list queries join to Scheme to pick up names, ids and render
 * data. The two private readers find columns by name, so each query must select every column its
 * reader asks for. getMemberships also calls countRenderImages once per row, which adds one count
 * query for each enrolment.
 */
package app.db.dao;

import app.cards.util.SchemeHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.models.SchemeMembership;
import android.rpl.skillswallet.models.SchemeMembershipInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import com.raygun.raygun4android.RaygunClient;

public class SchemeEnrolmentRepo {

    private SQLiteDatabase database;

    public SchemeEnrolmentRepo(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Maps the current row of the full join in getMemberships to a membership. isRetired becomes
     * true only for the value 1, so 0 or any other number reads as false. The stored
     * renderItemsJSON text is parsed into render items by SchemeHelper.
     */
    private SchemeMembership readMembership(Cursor cursor) {
        SchemeMembership membership = new SchemeMembership();
        membership.setSchemeName(cursor.getString(cursor.getColumnIndex("FriendlyName")));
        membership.setSchemeMemberNumber(cursor.getString(cursor.getColumnIndex("EnroledSchemeNumber")));
        membership.setDateJoinedMillSecs(cursor.getLong(cursor.getColumnIndex("EnrolmentDate")));
        membership.setLastUpdated(cursor.getLong(cursor.getColumnIndex("LastModified")));
        membership.setGlobalSchemeID(cursor.getString(cursor.getColumnIndex("GlobalSchemeID")));
        membership.setMsSchemeID(cursor.getString(cursor.getColumnIndex("MSSchemeID")));
        membership.setSupportNumber(cursor.getString(cursor.getColumnIndex("SupportNumber")));
        membership.setWebsite(cursor.getString(cursor.getColumnIndex("SchemeURL")));
        membership.setRetired(cursor.getInt(cursor.getColumnIndex("isRetired")) == 1);
        membership.setRenderItems(SchemeHelper.parseCardRenderItems(cursor.getString(cursor.getColumnIndex("renderItemsJSON"))));

        return membership;
    }

    /**
     * Reads only the member number and the global scheme id, which are the two columns that
     * getMembershipInfos selects.
     */
    private SchemeMembershipInfo readMembershipInfo(Cursor cursor) {
        SchemeMembershipInfo membershipInfo = new SchemeMembershipInfo();
        membershipInfo.schemeMemberNumber = cursor.getString(cursor.getColumnIndex("EnroledSchemeNumber"));
        membershipInfo.globalSchemeID = cursor.getString(cursor.getColumnIndex("GlobalSchemeID"));
        return membershipInfo;
    }

    /**
     * insertOrThrow raises an exception when the insert fails, so callers see the error instead of
     * a returned id. Nothing here checks for an existing enrolment for the same scheme, so callers
     * that must avoid a second row for one scheme can test isEnrolled first.
     */
    public void insertEnrolment(long schemeId, String memberNumber, long joinDateMilliSecs){
        ContentValues initialValues = new ContentValues();
        initialValues.put("EnroledScheme", schemeId);
        initialValues.put("EnroledSchemeNumber", memberNumber);
        initialValues.put("EnrolmentDate", joinDateMilliSecs);
        this.database.insertOrThrow("SchemeEnrolment", null, initialValues);
    }

    public long countEnrolments() {
        // Counts every enrolment row. The statement is closed once its single long result has been
        // read.
        SQLiteStatement compiledStatement = database.compileStatement("select count(*) from SchemeEnrolment");
        long count = compiledStatement.simpleQueryForLong();
        compiledStatement.close();
        return count;
    }

    public boolean isEnrolled(long schemeId) {
        // schemeId is a long, so it is joined straight into the where text. The method returns
        // true when at least one enrolment row points at the scheme, and only _id is fetched
        // because nothing else is needed.
        String where = "EnroledScheme=" + schemeId;
        Cursor cursor = database.query("SchemeEnrolment", new String[]{"_id"}, where, null, null, null,  null );
        boolean enrolled = cursor.moveToFirst();        
        cursor.close();       
        return enrolled;
    }

    public long countRenderImages(String schemeMsId) {

        SQLiteStatement compiledStatement = null;
        try {
            // Counts the RenderResourceImages rows whose MSSchemeId equals the argument.
            // String.valueOf turns a null id into the text "null", which is then matched
            // literally. The finally block closes the statement whether the query returns or
            // throws.
            String query = String.format("select count(*) from %s where %s = ?", "RenderResourceImages", "MSSchemeId");
            compiledStatement = database.compileStatement(query);
            compiledStatement.bindString(1, String.valueOf(schemeMsId));
            return compiledStatement.simpleQueryForLong();
        }
        finally {
            if(compiledStatement != null) {
                compiledStatement.close();
            }
        }
    }

    /**
     * Read the memberships summary info without the rest of the membership
     * information (such as the render image counts).
     * @return The membership summary collection.
     */
    public List<SchemeMembershipInfo> getMembershipInfos() {

        List<SchemeMembershipInfo> memberships = new ArrayList<>();

        Cursor cursor = null;

        try {

            final String sql = "SELECT " +
                    "enrolment.EnroledSchemeNumber, scheme.GlobalSchemeID" +
                    " FROM SchemeEnrolment enrolment" +
                    " JOIN Scheme scheme" +
                    " ON enrolment.EnroledScheme=scheme._id";

            cursor = database.rawQuery(sql, null);

            // The loop reads getCount rows, starting from the first. On an empty result getCount
            // is zero, so no row is read and the list stays empty.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                SchemeMembershipInfo membershipInfo = readMembershipInfo(cursor);
                memberships.add(membershipInfo);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Any failure is reported to Raygun and then swallowed, so callers get the rows read
            // before it, which may be an empty list.
            RaygunClient.send(new Throwable("Exception thrown when selecting scheme membership info from the db. See inner exception for more.", e));
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return memberships;
    }

    //<editor-fold defaultstate="collapsed" desc="getMemberships">
    public List<SchemeMembership> getMemberships() {

        // Builds full membership records, each carrying its render image count. As in
        // getMembershipInfos, errors are sent to Raygun and the list built so far is returned.
        List<SchemeMembership> memberships = new ArrayList<>();

        Cursor cursor = null;

        try {

            final String sql = "SELECT " +
                    "enrolment.EnroledSchemeNumber, " +
                    "enrolment.EnrolmentDate, " +
                    "scheme.FriendlyName, " +
                    "scheme.LastModified, " +
                    "scheme.GlobalSchemeID, " +
                    "scheme.MSSchemeID, " +
                    "scheme.SupportNumber, " +
                    "scheme.renderItemsJSON, " +
                    "scheme.isRetired, " +
                    "scheme.SchemeURL" +
                    " FROM SchemeEnrolment enrolment" +
                    " JOIN Scheme scheme" +
                    " ON enrolment.EnroledScheme=scheme._id";

            cursor = database.rawQuery(sql, null);

            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                SchemeMembership membership = readMembership(cursor);
                // Runs a separate count query for each membership, keyed by MSSchemeID. If this
                // query fails, control jumps to the catch below and the later rows are left out of
                // the list.
                membership.setRenderImageCount(countRenderImages(membership.getMsSchemeID()));
                memberships.add(membership);
                cursor.moveToNext();
            }
        }

        catch (Exception e){
            RaygunClient.send(new Throwable("Exception thrown when selecting scheme memberships from the db. See inner exception for more.", e));
        }

        finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return memberships;
    }
    //</editor-fold>

    public String getSchemeNumber(long pkID) {
        // Returns the member number of an enrolment for the given Scheme _id, or null when the
        // scheme has none. Because of LIMIT 1, a scheme with several enrolment rows yields only
        // one of them.
        String number = null;
        String query = "SELECT EnroledSchemeNumber FROM SchemeEnrolment WHERE EnroledScheme=? LIMIT 1";
        Cursor c = database.rawQuery(query, new String[]{String.valueOf(pkID)});
        if (c.moveToFirst()) {
            number = c.getString(0);
        }
        c.close();
        return number;
    }

    public void updateEnrolment(long pkId, long timeStamp, String number) {
        // A timestamp of zero or less leaves the row untouched, so a missing date never overwrites
        // the stored one. For example, updateEnrolment(5, 0, "A1") changes nothing, while any
        // positive time replaces both the date and the number.
        if (timeStamp <=  0) return;
        ContentValues values = new ContentValues();
        values.put("EnrolmentDate", timeStamp);
        values.put("EnroledSchemeNumber", number);
        String[] args = new String[]{String.valueOf(pkId)};
        // Matches on EnroledScheme, which is the Scheme _id, not on the enrolment's own _id, so
        // every enrolment row for that scheme is updated.
        database.update("SchemeEnrolment", values, "EnroledScheme = ?", args);
    }
}
