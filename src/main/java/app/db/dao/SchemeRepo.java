/*
 * Stores and reads scheme definitions in the Scheme table of the SQLCipher database passed to the
 * constructor. Lookups go by _id, GlobalSchemeID, MSSchemeID or SchemePrefix. Full reads use
 * readScheme with HceDatabaseHelper's scheme columns, and summary reads use readSchemeSummary with
 * its summary columns, so each reader must be paired with its own column set. Scheme state is
 * stored as a SchemeState ordinal and mapped back by index. Writes are built in toContentValues,
 * and deleteScheme removes a scheme together with its enrolments, swipes, render images and
 * notifications in one transaction.
 */
package app.db.dao;

import app.cards.util.SchemeHelper;
import app.database.HceDatabaseHelper;
import app.error.ConfigException;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.global.SchemeState;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.models.SchemeInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderItem;

public class SchemeRepo {

    private SQLiteDatabase database;
    /**
     * Tag for the Timber debug line written by updateSchemeState.
     */
    private static String TAG = SchemeRepo.class.getSimpleName();


    public SchemeRepo(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Runs a raw query and returns one column from every row as strings, in cursor order. The
     * array is sized from getCount: for example, three rows give a length-three array filled at
     * indexes 0 to 2. No rows give an empty array rather than null. try-with-resources closes the
     * cursor.
     */
    private String[] queryColumnValues(String sql, String columnName){

        try (Cursor cursor = database.rawQuery(sql, null)) {
            String[] results;
            if (cursor.moveToFirst()) {
                results = new String[cursor.getCount()];
                int index = 0;
                results[index] = cursor.getString(cursor.getColumnIndex(columnName));
                while (cursor.moveToNext()) {
                    index++;
                    results[index] = cursor.getString(cursor.getColumnIndex(columnName));
                }
            }
            else{
                results = new String[0];
            }
            return results;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="readScheme">
    private Scheme readScheme(Cursor cursor)
    {
        // Maps a row selected with the full scheme column set. Every column read here must be in
        // that set, or its lookup by name will not find it.
        Scheme scheme = new Scheme();

        scheme.schemeID = cursor.getInt(cursor.getColumnIndex("_id"));
        scheme.globalSchemeID = cursor.getString(cursor.getColumnIndex("GlobalSchemeID"));
        scheme.friendlySchemeName = cursor.getString(cursor.getColumnIndex("FriendlyName"));
        // schemeState holds the enum ordinal written by toContentValues or updateSchemeState.
        // Reordering the SchemeState constants would therefore change how stored rows read back,
        // and a stored value outside the enum range throws ArrayIndexOutOfBoundsException.
        scheme.schemeState = SchemeState.values()[cursor.getInt(cursor.getColumnIndex("schemeState"))];
        scheme.qRKey = cursor.getString(cursor.getColumnIndex("QRCodeKey"));
        scheme.qRIV = cursor.getString(cursor.getColumnIndex("QRCodeIV"));
        scheme.cardDataEncryptionKey = cursor.getString(cursor.getColumnIndex("cardDataEncKey"));
        scheme.metadataID = cursor.getString(cursor.getColumnIndex("MetadataID"));
        scheme.supportNumber = cursor.getString(cursor.getColumnIndex("SupportNumber"));
        scheme.cancelledCardRetentionBeforeAutoRemoveInDays = cursor.getInt(cursor.getColumnIndex("CancelledRetention"));
        scheme.refreshCardDataEveryHours = cursor.getInt(cursor.getColumnIndex("RefreshCardDataEveryHours"));
        scheme.expiredCardRetentionBeforeAutoRemoveInDays = cursor.getInt(cursor.getColumnIndex("ExpiryRetention"));
        scheme.icon = cursor.getString(cursor.getColumnIndex("Icon"));
        scheme.schemeURL = cursor.getString(cursor.getColumnIndex("SchemeURL"));
        scheme.msSchemeID = cursor.getString(cursor.getColumnIndex("MSSchemeID"));
        // isSkillSight reads as true only when stored as 1.
        scheme.isSkillSightScheme = cursor.getInt(cursor.getColumnIndex("isSkillSight")) == 1;
        // A NULL isRetired is checked first and reads as false. Only a stored 1 reads as true.
        scheme.isRetired = !cursor.isNull(cursor.getColumnIndex("isRetired")) && cursor.getInt(cursor.getColumnIndex("isRetired")) == 1;
        scheme.renderImagesDeltaToken = cursor.getString(cursor.getColumnIndex("renderImagesDeltaToken"));
        scheme.renderItemsDeltaToken = cursor.getString(cursor.getColumnIndex("renderItemsDeltaToken"));
        scheme.qRCodeDisplayMessageHTML = cursor.getString(cursor.getColumnIndex("qrDisplayMsg"));

        return scheme;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="readSchemeSummary">
    private Scheme readSchemeSummary(Cursor cursor)
    {
        //Read the scheme data.
        Scheme scheme = new Scheme();
        // Maps only the id, global id, name and state, which match the summary column set. All
        // other Scheme fields keep their defaults.
        scheme.schemeID = cursor.getInt(cursor.getColumnIndex("_id"));
        scheme.globalSchemeID = cursor.getString(cursor.getColumnIndex("GlobalSchemeID"));
        scheme.friendlySchemeName = cursor.getString(cursor.getColumnIndex("FriendlyName"));
        scheme.schemeState = SchemeState.values()[cursor.getInt(cursor.getColumnIndex("schemeState"))];
        return scheme;
    }
    //</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="toContentValues">
    private ContentValues toContentValues(SchemeInfo item, SchemeState state) {
        // Used by both insertScheme and updateScheme. With a null state the schemeState column is
        // left out, so an update keeps the stored state, while an insert passes ACTIVE.
        ContentValues values = new ContentValues();
        values.put("GlobalSchemeID", item.globalSchemeID);
		values.put("FriendlyName", item.friendlySchemeName);
        values.put("SchemePrefix", item.schemePrefix);
        if(state != null)
		    values.put("schemeState", state.ordinal());
        values.put("ExpiryRetention",item.expiredCardRetentionBeforeAutoRemoveInDays);
        values.put("CancelledRetention",item.cancelledCardRetentionBeforeAutoRemoveInDays);
        values.put("RefreshCardDataEveryHours",item.refreshCardDataEveryHours);
        values.put("MetadataID",item.metadataID);
        values.put("QRCodeKey",item.qrKey);
        values.put("QRCodeIV",item.qriv);
        values.put("cardDataEncKey",item.cardDataEncryptionKey);
        values.put("SupportNumber",item.supportNumber);
        values.put("Icon",item.icon);
        values.put("SchemeURL",item.schemeURL);
        values.put("MSSchemeID",item.msSchemeID);
        values.put("isSkillSight",item.isSkillSightScheme ? 1 : 0);
        // LastModified is set to the current time on every insert and update built here.
        values.put("LastModified", System.currentTimeMillis());
        values.put("dataEndPoint",item.dataEndPoint);
        // Booleans are stored as 1 or 0, which matches the == 1 checks in readScheme.
        values.put("isRetired",item.isRetired ? 1 : 0);
        values.put("qrDisplayMsg",item.qrCodeInAppDisplayMessageHTML);

        return values;
    }
    //</editor-fold>

    public long insertScheme(SchemeInfo scheme) {
        // A null scheme inserts nothing and returns 0. The same 0 is returned for a non-positive
        // row id, so 0 always means no scheme row was created. insertOrThrow itself raises an
        // exception on failure.
        if (scheme == null) return 0;
        ContentValues values = toContentValues(scheme, SchemeState.ACTIVE);
        long id = this.database.insertOrThrow("Scheme", null, values);
        if (id < 1) {
            return 0;
        }
        return id;
    }

    //<editor-fold defaultstate="collapsed" desc="DeleteScheme">
    public void deleteScheme(Scheme scheme)throws ConfigException {

        try{
            // All five deletes run in one transaction. If any of them throws,
            // setTransactionSuccessful is skipped and endTransaction in the finally block rolls
            // everything back. The failure is rethrown as a ConfigException without the original
            // exception attached.
            this.database.beginTransaction();

            // Enrolments and notifications are keyed by the Scheme _id, swipes by the global
            // scheme id, and render images by the MS scheme id, so each of these three ids on the
            // passed scheme decides what gets removed. A null global or MS id is bound as the text
            // "null" by String.valueOf.
            String[] id = {String.valueOf(scheme.schemeID)};

            //Delete the membership.
            this.database.delete("SchemeEnrolment", "EnroledScheme = ?", id);

            //Delete the scheme.
            this.database.delete("Scheme", "_id = ?", id);

            //Delete associated swipes.
            String[] swipeSchemeID = {String.valueOf(scheme.globalSchemeID)};
            this.database.delete("Swipe", "swipeSchemeID = ?", swipeSchemeID);

            //Delete associated scheme images.
            String[] renderImageSchemeMsId = {String.valueOf(scheme.msSchemeID)};
            this.database.delete("RenderResourceImages", "MSSchemeId = ?", renderImageSchemeMsId);

            //Delete associated notifications.
            String[] notiForeignKey = {String.valueOf(scheme.schemeID)};
            this.database.delete("Notifications", "NotiScheme = ?", notiForeignKey);

            this.database.setTransactionSuccessful();
        }
        catch(Exception ex){
            String msg = "Unable to delete a revoked scheme and it's child entities from the local db.";
            throw new ConfigException(msg);
        }
        finally{
            this.database.endTransaction();
        }
    }
    //</editor-fold>

    public Scheme getSchemeById(long id) {
        // Returns the first matching row as a full scheme, or null when no row has this _id.
        String where = "_id = " + id;
        Cursor cursor = database.query("Scheme", HceDatabaseHelper.getSchemeColumns(), where, null, null, null, null);
        Scheme scheme = null;
        if(cursor.moveToFirst())
        {
            scheme = readScheme(cursor);
        }
        cursor.close();
        return scheme;
    }

    public Scheme getSchemeByGlobalId(String id) {
        String where = null;
        // A null id returns null at once, without running a query.
        if (id == null) return null;
        where = "GlobalSchemeID = ?";
        String[] args = {id};

        Cursor cursor = database.query("Scheme", HceDatabaseHelper.getSchemeColumns(), where, args, null, null, null);
        Scheme scheme = null;
        if(cursor.moveToFirst())
        {
            scheme = readScheme(cursor);
        }
        cursor.close();
        return scheme;
    }

    public String[] getMsSchemeIds() {

        // DISTINCT removes repeats, so schemes that share an MS id return it only once. A NULL
        // MSSchemeID comes back as a null entry in the array.
        String sql = "SELECT DISTINCT MSSchemeID FROM Scheme";
        return queryColumnValues(sql, "MSSchemeID");
    }

    public Scheme getSchemeByMsId(String msId) {

        // Null and empty ids both return null without running a query.
        if(TextUtils.isEmpty(msId)){
            return null;
        }

        String where = null;
        where = "MSSchemeID = ?";
        // The id is lower-cased before matching, so a lookup finds a row only when its stored
        // MSSchemeID is in lower case.
        String[] args = {msId.toLowerCase()};
        try (Cursor cursor = database.query("Scheme", HceDatabaseHelper.getSchemeColumns(), where, args, null, null, null)){
            Scheme scheme = null;
            if(cursor.moveToFirst())
            {
                scheme = readScheme(cursor);
            }
            return scheme;
        }
    }

    public String getDataEndPoint(long schemePKId) {
        // Returns the dataEndPoint of the scheme with this _id. It returns null when there is no
        // such row or when the column is NULL.
        String where = "_id = " + schemePKId;
        try (Cursor cursor = database.query("Scheme", new String[]{"dataEndPoint"}, where, null, null, null, null)) {
            String endPoint = null;
            if (cursor.moveToFirst()) {
                endPoint = cursor.getString(cursor.getColumnIndex("dataEndPoint"));
            }
            return endPoint;
        }
    }

    public String[] getMsSchemeIdsWithCards(){
        // The inner join keeps only schemes that have at least one Card row whose schemeID is the
        // scheme _id. DISTINCT collapses a scheme with many cards into a single id.
        String sql = "SELECT DISTINCT MSSchemeID FROM Scheme scheme " +
                "INNER JOIN Card card ON scheme._id=card.schemeID";
        return queryColumnValues(sql, "MSSchemeID");
    }

    public List<CardRenderItem> getRenderItems(String msSchemeId){

        // The list starts empty, so a scheme with no matching row yields an empty list. Only the
        // first matching row's JSON is parsed, by SchemeHelper.
        List<CardRenderItem> items = new ArrayList<>();
        String where = "MSSchemeID = ?";
        String[] args = {String.valueOf(msSchemeId)};

        try (Cursor cursor = database.query("Scheme", new String[]{"renderItemsJSON"}, where, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                String renderItemsJson = cursor.getString(cursor.getColumnIndex("renderItemsJSON"));
                items = SchemeHelper.parseCardRenderItems(renderItemsJson);
            }
            return items;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="getRevokedSchemes">
    public List<Scheme> getRevokedSchemes() {

        List<Scheme> schemes = new ArrayList<>();

        String where = "schemeState=?";
        // State is matched by its ordinal, passed as a text argument, which is the same form that
        // toContentValues and updateSchemeState store.
        String[] revokedArg = { Integer.toString(SchemeState.REVOKED.ordinal()) };

        Cursor cursor =  this.database.query("Scheme", HceDatabaseHelper.getSchemeSummaryColumns(), where, revokedArg, null, null, null );
        // Reads getCount rows starting from the first, so when no scheme is revoked the list comes
        // back empty.
        cursor.moveToFirst();

        for (int i = 0 ; i < cursor.getCount() ; i++)
        {
            Scheme scheme = readSchemeSummary(cursor);
            schemes.add(scheme);
            cursor.moveToNext();
        }

        cursor.close();
        return schemes;
    }
    //</editor-fold>

    public Scheme getSchemeByPrefix(String schemePrefix) {
        String where = null;
        if (schemePrefix == null) return null;
        where = "SchemePrefix = ?";
        String[] args = {schemePrefix};

        // Uses the summary column set, so the returned scheme carries only the id, global id, name
        // and state. Returns null when no scheme has this prefix.
        Cursor cursor = database.query("Scheme", HceDatabaseHelper.getSchemeSummaryColumns(), where, args, null, null, null);
        Scheme scheme = null;
        if (cursor.moveToFirst()) {
            scheme = readSchemeSummary(cursor);
        }
        cursor.close();
        return scheme;
    }

    public void clearDeltaTokens(String msSchemeId) {

        ContentValues values = new ContentValues();
        // Sets both delta tokens to NULL on every scheme row with this MS id, so the next
        // readScheme returns null for both tokens.
        values.putNull("renderImagesDeltaToken");
        values.putNull("renderItemsDeltaToken");
        String strFilter = String.format("%s = ?", "MSSchemeID");
        String[] args = {  msSchemeId };
        database.update("Scheme", values, strFilter, args);
    }

    public void updateSchemeState(String globalSchemeId, SchemeState state) {
        ContentValues values = new ContentValues();
        // Stores the ordinal that readScheme later uses as an index into SchemeState.values().
        // Every row with this global id is updated, and the log line is written even when no row
        // matched.
        values.put("schemeState", state.ordinal());
        String[] args = new String[]{String.valueOf(globalSchemeId)};
        database.update("Scheme", values, "GlobalSchemeID = ?", args);
        Timber.tag(TAG).d("Scheme [%s] state changed to [%s]", globalSchemeId, state);
    }

    public void updateScheme(long pkID, SchemeInfo item) {
        // Because the state is null, schemeState stays unchanged. Every other column from
        // toContentValues, including LastModified, is overwritten on the row with this _id.
        ContentValues values = toContentValues(item,null);
        String[] args = new String[]{String.valueOf(pkID)};
        database.update("Scheme", values, "_id = ?", args);
    }

    public void updateRenderData(
        String schemeMsId, String renderItemsJson, String renderItemsDeltaToken,
        String renderImagesDeltaToken) {

        ContentValues values = new ContentValues();
        // A null or empty JSON leaves the stored render items as they are, but both delta tokens
        // are always written, so passing a null token clears it. For example, ("ms1", "", "t1",
        // null) keeps the JSON, sets renderItemsDeltaToken to t1 and sets renderImagesDeltaToken
        // to NULL.
        if(TextUtils.isEmpty(renderItemsJson) == false){
            values.put("renderItemsJSON", renderItemsJson);
        }
        values.put("renderItemsDeltaToken", renderItemsDeltaToken);
        values.put("renderImagesDeltaToken", renderImagesDeltaToken);
        values.put("LastModified", System.currentTimeMillis());
        String[] args = new String[]{String.valueOf(schemeMsId)};
        database.update("Scheme", values, "MSSchemeID = ?", args);
    }
}
