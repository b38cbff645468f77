/*
 * Creates and migrates the SQLCipher database file HCE_DB.db, which holds account, scheme, card,
 * applet, swipe, SkillSight, render image, notification and IAM stats tables, and builds column
 * lists for queries against them. onCreate builds the current schema in one pass. onUpgrade
 * instead moves an older file forward through steps guarded by the static version markers, run in
 * ascending order, so each step can rely on the earlier ones. The Scheme definition in
 * createSchemeTableSql is shared by onCreate, the version 2 step and the version 7 rebuild, which
 * is why several later steps skip adding Scheme columns. The projection helpers only build name
 * lists and never touch the database.
 */
package app.database;

import app.cards.util.DateUtils2;

import android.content.Context;
import android.rpl.skillswallet.global.SchemeState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import timber.log.Timber;

public class HceDatabaseHelper extends SQLiteOpenHelper {


    /**
     * Tag under which rebuildSchemeTable logs through Timber.
     */
    private String logTag = "HCE_DB";
    /**
     * Each marker is the schema version that introduced one upgrade step. onUpgrade runs a step
     * when oldVersion is below its marker, so an old version of 5 runs only the steps marked 6
     * through 10.
     */
    private static int cardSchemaVersion = 2;
    private static int swipeSchemaVersion = 3;
    private static int skillSightSchemaVersion = 4;
    private static int schemeEndpointVersion = 5;
    private static int renderPackSchemaVersion = 6;
    private static int schemeRebuildVersion = 7;
    private static int notificationsSchemaVersion = 8;
    private static int iamRequestSchemaVersion = 9;
    private static int iamStatsSchemaVersion = 10;


    /**
     * Must equal the highest step marker. A new step needs a new marker, a matching block at the
     * end of onUpgrade, the same change in onCreate, and this value raised to match.
     */
    private static final int databaseVersion = 10;

    /**
     * Passes the SQLCipher hook through to the superclass along with the fixed file name and
     * version. The other constructor differs only in omitting the hook.
     */
    public HceDatabaseHelper(Context context, SQLiteDatabaseHook hook) {
        super(context, "HCE_DB.db", null, databaseVersion, hook);
    }

    public HceDatabaseHelper(Context context) {
        super(context, "HCE_DB.db", null, databaseVersion);
    }

    /**
     * Called as the last step of onCreate, after every table exists and foreign keys are switched
     * on.
     */
    private void afterCreate(SQLiteDatabase db) {
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get MobileCC between Email and MobileNumber. Upgraded files get it
        // appended at the end by the version 3 step, so the column's position differs between the
        // two and only its name is the same everywhere.
        db.execSQL("CREATE TABLE RPLAccount("
                + "_id INTEGER PRIMARY KEY,"
                + "ApplicationID TEXT NOT NULL,"
                + "AccountNumber LONG NOT NULL,"
                + "FirstName TEXT NULL,"
                + "Surname TEXT NULL,"
                + "Email TEXT NOT NULL,"
                + "MobileCC TEXT NULL,"     //Extra dial code
                + "MobileNumber TEXT NULL,"
                + "RefreshToken TEXT NULL,"
                + "CreatedDate LONG NOT NULL" + ")");

        //Store scheme info
        db.execSQL(createSchemeTableSql("Scheme"));

        // Every enrolment row must point at an existing Scheme _id. There is no cascade, so while
        // foreign keys are enforced a Scheme row with enrolments cannot be deleted.
        db.execSQL("CREATE TABLE SchemeEnrolment("
                + "_id INTEGER PRIMARY KEY,"
                + "EnroledScheme LONG NOT NULL,"
                + "EnroledSchemeNumber TEXT NOT NULL,"
                + "EnrolmentDate LONG NOT NULL,"
                +"FOREIGN KEY(EnroledScheme) REFERENCES Scheme(_id)"
                +");");
        // CardDataJSON, its signature and the three render BLOBs are left out of the default card
        // projections. They are only read when buildCardProjection or cardProjectionArray is asked
        // for them.
        db.execSQL("CREATE TABLE Card("
                + "_id INTEGER PRIMARY KEY,"
                + "SerialNumber TEXT NOT NULL,"
                + "schemeID INTEGER NOT NULL,"
                + "IsPrimary INTEGER NOT NULL,"
                + "State INTEGER NOT NULL,"
                + "CardReadToken TEXT NOT NULL,"
                + "CardDataJSON TEXT NOT NULL,"
                + "CardDataJSONSignature TEXT NOT NULL,"
                + "FullName TEXT NOT NULL,"
                + "CardRenderFrontBytes BLOB NOT NULL,"
                + "CardRenderRearBytes BLOB NOT NULL,"
                + "CardRenderAbstractBytes BLOB NULL,"
                + "ExpiryDate LONG NOT NULL,"
                + "CancelledDate LONG NULL,"
                + "CardDataLastUpdated LONG NOT NULL,"
                + "CardRenderLastUpdated LONG NOT NULL,"
                + "IsCardDataDirty INTEGER NOT NULL,"
                + "CreatedUpdated LONG NOT NULL,"
                + "FOREIGN KEY(schemeID) REFERENCES Scheme(_id)" + ");");

        // ON DELETE CASCADE means deleting a Card row removes its applets, and through
        // AppletDataStore their data store rows too. SQLite only does this on a connection where
        // foreign_keys is on.
        db.execSQL("CREATE TABLE CardApplet("
                + "_id INTEGER PRIMARY KEY,"
                + "CardID LONG NOT NULL,"
                + "AppletAID TEXT NOT NULL,"
                + "AppletType INTEGER NOT NULL,"
                + "appletLoadName TEXT NOT NULL,"
                + "FOREIGN KEY(CardID) REFERENCES Card(_id) ON DELETE CASCADE " + ");");

        db.execSQL("CREATE TABLE AppletDataStore("
                + "_id INTEGER PRIMARY KEY,"
                + "CardAppletID LONG NOT NULL,"
                + "IndexID INTEGER NOT NULL,"
                + "DatastoreBytes BLOB NOT NULL,"
                + "Type INTEGER NOT NULL,"
                + "FOREIGN KEY(CardAppletID) REFERENCES CardApplet(_id) ON DELETE CASCADE " + ");");

        // Has no foreign key. Rows refer to a card by SerialNumber text, so they can outlive the
        // Card row.
        db.execSQL("CREATE TABLE UnenrolRequest("
                + "_id INTEGER PRIMARY KEY,"
                + "SerialNumber TEXT NOT NULL,"
                + "Reason INT NOT NULL" + ")");

        //SkillSight tables
        db.execSQL("CREATE TABLE SkillSightProvider("
                + "_id INTEGER PRIMARY KEY,"
                + "OrganisationName TEXT NOT NULL,"
                + "WebSiteURL TEXT NULL,"
                + "StartDate LONG NULL" + ")");

        // SchemeIDs is a single text column rather than a link table, so one qualification can
        // name several schemes without any foreign key check.
        db.execSQL("CREATE TABLE SkillSightQualification("
                + "_id INTEGER PRIMARY KEY,"
                + "courseTitle TEXT NULL,"
                + "AchievementDate LONG NULL,"
                + "TrainingProvider TEXT NULL,"
                + "AccreditedBy TEXT NULL,"
                + "GroupName TEXT NULL,"
                + "Category TEXT NULL,"
                + "Provider TEXT NULL,"
                + "Expiry LONG NULL,"
                + "ProviderWebsite TEXT NULL,"
                + "SchemeIDs TEXT NULL,"
                + "isCourseSight INTEGER NOT NULL" + ")");

        db.execSQL("CREATE TABLE SkillSightQualificationFile("
                + "_id INTEGER PRIMARY KEY,"
                + "QualificationID LONG NOT NULL,"
                + "DownloadID TEXT NULL,"
                + "Filename TEXT NULL,"
                + "FOREIGN KEY(QualificationID) REFERENCES SkillSightQualification(_id) ON DELETE CASCADE " + ");");

        // Swipes are tied to a card by its serial number text and to a scheme by swipeSchemeID
        // text, with no foreign keys.
        db.execSQL("CREATE TABLE Swipe("
                + "_id INTEGER PRIMARY KEY,"
                + "CardSerialNumber TEXT NOT NULL,"
                + "SwipeType TEXT NULL,"
                + "swipeSchemeID TEXT NULL,"
                + "SwipeTime LONG NOT NULL,"
                + "locationName TEXT NULL,"
                + "readerName TEXT NULL,"
                + "longitude REAL NULL,"
                + "latitude REAL NULL" + ")");


        // Uses BIT flags that the upgrade steps fill in as 0 or 1.
        db.execSQL("CREATE TABLE AppSettings("
                + "_id INTEGER PRIMARY KEY,"
                + "SwipesLastUpdated LONG NULL,"
                + "SchemeConfigLastUpdated LONG NULL,"
                + "isAuthorised BIT NULL,"
                + "serverURL TEXT NULL,"
                + "serverRegion TEXT NULL,"
                + "showMobileNag BIT NULL,"
                + "IAMDeltaToken TEXT NULL,"
                + "UnreadSkillSightDataChanges BIT NULL" + ")");

          // MSSchemeId and ServerImageId are plain text keys with no link to the Scheme table.
          db.execSQL("CREATE TABLE RenderResourceImages("
                + "_id INTEGER PRIMARY KEY,"
                + "ServerImageId TEXT NOT NULL,"
                + "MSSchemeId TEXT NOT NULL,"
                + "ImageData TEXT NOT NULL" + ")");

        // NotiMsg and NotiReceivedDate are the only required columns. The version 8 step creates
        // this same layout, so onCreate and onUpgrade must be changed together.
        db.execSQL("CREATE TABLE Notifications("
                + "_id INTEGER PRIMARY KEY,"
                + "requestID TEXT NULL,"
                + "timestamp LONG NULL,"
                + "NotiTitle TEXT NULL,"
                + "NotiMsg TEXT NOT NULL,"
                + "NotiLogoType LONG NULL,"
                + "NotiScheme LONG NULL,"
                + "RichNotificationOptionsJSON TEXT NULL,"
                + "IAMDateRead LONG NULL,"
                + "IAMDateDeleted LONG NULL,"
                + "NotiReceivedDate LONG NOT NULL"
                + ")");

        // No column here is NOT NULL, so a row can be stored with any subset of event fields set.
        db.execSQL("CREATE TABLE IAMStats("
                + "_id INTEGER PRIMARY KEY,"
                + "iamId TEXT,"
                + "iamEventType LONG,"
                + "iamEventOccurredAt LONG,"
                + "iamComponentId TEXT NULL"
                + ")");

        db.execSQL("PRAGMA foreign_keys=ON;");

        afterCreate(db);
    }

    /**
     * The name is joined directly into the SQL. It is called with "Scheme" from onCreate and the
     * version 2 step, and with "SchemeTemp" from rebuildSchemeTable. A column added here must also
     * get an ALTER step for files already past those paths, and must be added to the rebuild's
     * INSERT list if its data should be copied.
     */
    private static String createSchemeTableSql(String tableName) {
        return "CREATE TABLE " + tableName + "("
                + "_id INTEGER PRIMARY KEY,"
                + "GlobalSchemeID TEXT NOT NULL,"
                + "FriendlyName TEXT NOT NULL,"
                + "SchemePrefix TEXT NULL,"
                + "schemeState INTEGER NULL,"
                + "ExpiryRetention INTEGER NOT NULL,"
                + "CancelledRetention INTEGER NOT NULL,"
                + "RefreshCardDataEveryHours INTEGER NOT NULL,"
                + "MetadataID TEXT NOT NULL,"
                + "QRCodeKey TEXT NOT NULL,"
                + "QRCodeIV TEXT NOT NULL,"
                + "cardDataEncKey TEXT NULL,"
                + "SupportNumber TEXT NULL,"
                + "Icon TEXT NULL,"
                + "SchemeURL TEXT NULL,"
                + "isSkillSight INTEGER NULL,"
                + "MSSchemeID TEXT NULL,"
                + "dataEndPoint TEXT NULL,"
                + "renderItemsJSON TEXT NULL,"
                + "renderItemsDeltaToken TEXT NULL,"
                + "renderImagesDeltaToken TEXT NULL,"
                + "isRetired BIT NULL,"
                + "qrDisplayMsg TEXT NULL,"
                + "LastModified LONG NOT NULL" + ")";
    }

    /**
     * A subset of the Scheme table. SchemePrefix, dataEndPoint, renderItemsJSON and LastModified
     * are not in it, so cursors built from it do not carry them.
     */
    public static String[] getSchemeColumns(){
        return new String[]{
                "_id", "GlobalSchemeID", "FriendlyName", "schemeState", "QRCodeKey", "QRCodeIV", "cardDataEncKey", "MetadataID", "SupportNumber", "CancelledRetention", "RefreshCardDataEveryHours", "ExpiryRetention", "Icon", "SchemeURL", "MSSchemeID", "isSkillSight", "renderItemsDeltaToken", "renderImagesDeltaToken", "isRetired", "qrDisplayMsg"
        };
    }

    /**
     * Appends the card JSON and its signature. buildCardProjection and cardProjectionArray call
     * this after the render columns, so those two names always come last.
     */
    private static final void addCardDataColumns(List<String> columns){
        columns.add("CardDataJSON");
        columns.add("CardDataJSONSignature");
    }

    /**
     * Appends the three render BLOB columns, which are the largest values in a Card row.
     */
    private static final void addCardRenderColumns(List<String> columns){
        columns.add("CardRenderFrontBytes");
        columns.add("CardRenderRearBytes");
        columns.add("CardRenderAbstractBytes");
    }

    /**
     * Arrays.asList returns a fixed-size list, so both callers copy it into an ArrayList before
     * appending the optional columns.
     */
    private final static List<String> cardColumns(){
        return Arrays.asList("_id", "SerialNumber", "schemeID", "IsPrimary", "State", "CardReadToken", "FullName", "ExpiryDate", "CancelledDate", "CardDataLastUpdated", "CardRenderLastUpdated", "IsCardDataDirty", "CreatedUpdated");
    }

    /**
     * Returns a comma-separated SELECT list. For ("Card", false, false) it yields "Card._id,
     * Card.SerialNumber, ..., Card.CreatedUpdated" with 13 names; with both flags true it has 18,
     * ending in CardDataJSONSignature.
     */
    public final static String buildCardProjection(String tableName, boolean includeRenderStringInProjection, boolean includeCardDataStringInProjection){
        ArrayList<String> projectionCols=new ArrayList<String>(cardColumns());
        if(includeRenderStringInProjection)
            addCardRenderColumns(projectionCols);
        if(includeCardDataStringInProjection)
            addCardDataColumns(projectionCols);
        // Adds the dot only when it is missing, so "c" and "c." both give "c._id". A null table
        // name gives bare column names, which suits single-table queries.
        if(tableName!=null && !tableName.endsWith("."))
            tableName=tableName+".";

        StringBuilder str=new StringBuilder();
        int currentColIdx=0;
        int totalCols=projectionCols.size();
        for (String currentCol: projectionCols) {
            if(tableName!=null)
                str.append(tableName);
            str.append(currentCol);
            // Pre-increments the counter so a separator follows every name except the last,
            // leaving no trailing comma.
            if(++currentColIdx < totalCols){
                str.append(", ");
            }
        }
        return str.toString();
    }
    /**
     * Builds the same columns in the same order as buildCardProjection, without table prefixes, as
     * a String array for APIs that take a column array.
     */
    public final static String[] cardProjectionArray(boolean includeRenderStringInProjection, boolean includeCardDataStringInProjection){
        ArrayList<String> projectionCols=new ArrayList<String>(cardColumns());
        if(includeRenderStringInProjection)
            addCardRenderColumns(projectionCols);
        if(includeCardDataStringInProjection)
            addCardDataColumns(projectionCols);
        // Sizing the array to the list lets toArray fill and return this exact array rather than
        // allocating another one.
        String[] projectionQuery = new String[projectionCols.size()];
        return projectionCols.toArray(projectionQuery);
    }

    /**
     * Lists all four columns of RenderResourceImages in table order.
     */
    public static String[] renderImageColumns(){
        return new String[]{
                "_id", "ServerImageId", "MSSchemeId", "ImageData"
        };
    }

    /**
     * A four-column view of Scheme: id, global id, friendly name and state.
     */
    public static String[] getSchemeSummaryColumns(){
        return new String[]{
                "_id", "GlobalSchemeID", "FriendlyName", "schemeState"
        };
    }
    /**
     * CardSerialNumber is not included, so results built from this carry no card link.
     */
    public static String[] getSwipeColumns(){
        return new String[]{
                "_id", "SwipeType", "SwipeTime", "locationName", "readerName", "longitude", "latitude", "swipeSchemeID"
        };
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A file older than version 2 runs every step below, in order. The Scheme, SchemeEnrolment
        // and Card tables built here already have their full column sets, so later steps add those
        // columns only when oldVersion is at least 2.
        if (oldVersion < cardSchemaVersion) {
            // Drop it all that existed before Version 2
            db.execSQL("DROP TABLE IF EXISTS Card");
            db.execSQL("DROP TABLE IF EXISTS SchemeEnrolment");
            db.execSQL("DROP TABLE IF EXISTS Scheme");
            db.execSQL("DROP TABLE IF EXISTS Message");

            // SchemeConfigLastUpdated is added to AppSettings in place. RPLAccount, by contrast,
            // is rebuilt by copying its rows through a renamed table.
            db.execSQL("ALTER TABLE AppSettings ADD COLUMN SchemeConfigLastUpdated LONG NULL");
            db.execSQL("ALTER TABLE RPLAccount RENAME TO RPLAccount2");
            db.execSQL("CREATE TABLE RPLAccount("
                    + "_id INTEGER PRIMARY KEY,"
                    + "ApplicationID TEXT NOT NULL,"
                    + "AccountNumber LONG NOT NULL,"
                    + "FirstName TEXT NULL,"
                    + "Surname TEXT NULL,"
                    + "Email TEXT NOT NULL,"
                    + "MobileNumber TEXT NULL,"
                    + "RefreshToken TEXT NULL,"
                    + "CreatedDate LONG NOT NULL" + ")");
            // SELECT * copies by position, so the old table must have the same nine columns in the
            // same order as the new one. MobileCC is left out here and is added by the version 3
            // step.
            db.execSQL("INSERT INTO RPLAccount SELECT * FROM RPLAccount2");
            db.execSQL("DROP TABLE RPLAccount2");

            db.execSQL(createSchemeTableSql("Scheme"));

            db.execSQL("CREATE TABLE SchemeEnrolment("
                    + "_id INTEGER PRIMARY KEY,"
                    + "EnroledScheme LONG NOT NULL,"
                    + "EnroledSchemeNumber TEXT NOT NULL,"
                    + "EnrolmentDate LONG NOT NULL,"
                    + "FOREIGN KEY(EnroledScheme) REFERENCES Scheme(_id)" + ");");

            db.execSQL("CREATE TABLE Card("
                    + "_id INTEGER PRIMARY KEY,"
                    + "SerialNumber TEXT NOT NULL,"
                    + "schemeID INTEGER NOT NULL,"
                    + "IsPrimary INTEGER NOT NULL,"
                    + "State INTEGER NOT NULL,"
                    + "CardReadToken TEXT NOT NULL,"
                    + "CardDataJSON TEXT NOT NULL,"
                    + "CardDataJSONSignature TEXT NOT NULL,"
                    + "FullName TEXT NOT NULL,"
                    + "CardRenderFrontBytes BLOB NOT NULL,"
                    + "CardRenderRearBytes BLOB NOT NULL,"
                    + "CardRenderAbstractBytes BLOB NULL,"
                    + "ExpiryDate LONG NOT NULL,"
                    + "CancelledDate LONG NULL,"
                    + "CardDataLastUpdated LONG NOT NULL,"
                    + "CardRenderLastUpdated LONG NOT NULL,"
                    + "IsCardDataDirty INTEGER NOT NULL,"
                    + "CreatedUpdated LONG NOT NULL,"
                    + "FOREIGN KEY(schemeID) REFERENCES Scheme(_id)" + ");");

        }

        // Adds MobileCC at the end of RPLAccount and swipeSchemeID to Swipe. Existing rows get
        // NULL in both.
        if (oldVersion < swipeSchemaVersion) {
            db.execSQL("ALTER TABLE RPLAccount ADD COLUMN MobileCC TEXT NULL");
            db.execSQL("ALTER TABLE Swipe ADD COLUMN swipeSchemeID TEXT NULL");
        }

        if (oldVersion < skillSightSchemaVersion) {
            // Drops the older qualification table without copying its data. The two new tables
            // start empty.
            db.execSQL("DROP TABLE IF EXISTS SkillSightQualificationData");
            db.execSQL("CREATE TABLE SkillSightQualification("
                    + "_id INTEGER PRIMARY KEY,"
                    + "courseTitle TEXT NULL,"
                    + "AchievementDate LONG NULL,"
                    + "TrainingProvider TEXT NULL,"
                    + "AccreditedBy TEXT NULL,"
                    + "GroupName TEXT NULL,"
                    + "Category TEXT NULL,"
                    + "Provider TEXT NULL,"
                    + "Expiry LONG NULL,"
                    + "ProviderWebsite TEXT NULL,"
                    + "SchemeIDs TEXT NULL,"
                    + "isCourseSight INTEGER NOT NULL" + ")");

            db.execSQL("CREATE TABLE SkillSightQualificationFile("
                    + "_id INTEGER PRIMARY KEY,"
                    + "QualificationID LONG NOT NULL,"
                    + "DownloadID TEXT NULL,"
                    + "Filename TEXT NULL,"
                    + "FOREIGN KEY(QualificationID) REFERENCES SkillSightQualification(_id) ON DELETE CASCADE " + ");");

            // The version 2 step of this same upgrade creates Scheme with these columns already.
            if (oldVersion >= cardSchemaVersion) {
                db.execSQL("ALTER TABLE Scheme ADD COLUMN Icon TEXT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN SchemeURL TEXT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN isSkillSight BIT NULL");
            }
            db.execSQL("ALTER TABLE AppSettings ADD COLUMN isAuthorised BIT NULL");
            db.execSQL("ALTER TABLE AppSettings ADD COLUMN UnreadSkillSightDataChanges BIT NULL");
            // Runs for every upgrade from below version 4, including from version 1, where the
            // version 2 step already created isSkillSight. Every existing scheme then starts as
            // not SkillSight, and both AppSettings flags start at 0.
            db.execSQL("UPDATE Scheme SET isSkillSight = 0");
            db.execSQL("UPDATE AppSettings SET isAuthorised = 0");
            db.execSQL("UPDATE AppSettings SET UnreadSkillSightDataChanges = 0");
        }



        // Likewise here and in the version 6 step: the version 2 step's Scheme has these columns.
        if (oldVersion < schemeEndpointVersion && oldVersion >= cardSchemaVersion) {
            db.execSQL("ALTER TABLE Scheme ADD COLUMN MSSchemeID TEXT NULL");
            db.execSQL("ALTER TABLE Scheme ADD COLUMN dataEndPoint TEXT NULL");
        }


        // Creates the image table and drops RenderPack. The Scheme columns below are added only
        // for files that already had a Scheme table from before this upgrade.
        if (oldVersion < renderPackSchemaVersion) {

            db.execSQL("CREATE TABLE RenderResourceImages("
                    + "_id INTEGER PRIMARY KEY,"
                    + "ServerImageId TEXT NOT NULL,"
                    + "MSSchemeId TEXT NOT NULL,"
                    + "ImageData TEXT NOT NULL" + ")");
            db.execSQL("DROP TABLE IF EXISTS RenderPack");

            if (oldVersion >= cardSchemaVersion) {
                db.execSQL("ALTER TABLE Scheme ADD COLUMN renderItemsJSON TEXT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN renderItemsDeltaToken TEXT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN renderImagesDeltaToken TEXT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN cardDataEncKey TEXT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN schemeState TEXT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN isRetired BIT NULL");
                db.execSQL("ALTER TABLE Scheme ADD COLUMN SchemePrefix TEXT NULL");
            }

            //default all schemes to active
            db.execSQL("UPDATE Scheme SET schemeState = " + SchemeState.ACTIVE.ordinal()  + ", isRetired = 0");

            db.execSQL("ALTER TABLE AppSettings ADD COLUMN serverURL TEXT NULL");
            db.execSQL("ALTER TABLE AppSettings ADD COLUMN serverRegion TEXT NULL");

        }

        // Runs after the version 6 step, because the rebuild's INSERT reads columns that step and
        // the version 4 and 5 steps add. Running it earlier would fail on a missing source column.
        if(oldVersion < schemeRebuildVersion){
            this.rebuildSchemeTable(db);
        }

        // Notifications table
        if (oldVersion < notificationsSchemaVersion)
        {
            db.execSQL("CREATE TABLE Notifications("
                    + "_id INTEGER PRIMARY KEY,"
                    + "requestID TEXT NULL,"
                    + "timestamp LONG NULL,"
                    + "NotiTitle TEXT NULL,"
                    + "NotiMsg TEXT NOT NULL,"
                    + "NotiLogoType LONG NULL,"
                    + "NotiScheme LONG NULL,"
                    + "RichNotificationOptionsJSON TEXT NULL,"
                    + "IAMDateRead LONG NULL,"
                    + "IAMDateDeleted LONG NULL,"
                    + "NotiReceivedDate LONG NOT NULL"
                    + ")");

            // Sets the flag to 1 for every existing AppSettings row, so upgraded installs start
            // with it on.
            db.execSQL("ALTER TABLE AppSettings ADD COLUMN showMobileNag BIT NULL");
            db.execSQL("UPDATE AppSettings SET showMobileNag = 1");
        }

        if (oldVersion < HceDatabaseHelper.iamRequestSchemaVersion)
        {
            // The version 8 step of this same upgrade creates Notifications with these columns
            // (and timestamp) already.
            if (oldVersion >= notificationsSchemaVersion) {
                db.execSQL("ALTER TABLE Notifications ADD COLUMN requestID TEXT NULL");
                db.execSQL("ALTER TABLE Notifications ADD COLUMN RichNotificationOptionsJSON TEXT NULL");
                db.execSQL("ALTER TABLE Notifications ADD COLUMN IAMDateRead LONG NULL");
                db.execSQL("ALTER TABLE Notifications ADD COLUMN IAMDateDeleted LONG NULL");
            }
            // Uses one timestamp, taken at upgrade time, for every existing notification. Each
            // stored notification therefore gets a non-null IAMDateRead.
            db.execSQL("UPDATE Notifications SET IAMDateRead = " + DateUtils2.currentTimestamp());
        }

        // Adds the IAM stats table and the AppSettings delta token. It also adds to Notifications
        // and Scheme only the columns that their earlier creation paths did not already include.
        if (oldVersion < HceDatabaseHelper.iamStatsSchemaVersion) {
            db.execSQL("CREATE TABLE IAMStats("
                + "_id INTEGER PRIMARY KEY,"
                + "iamId TEXT,"
                + "iamEventType LONG,"
                + "iamEventOccurredAt LONG,"
                + "iamComponentId TEXT NULL"
                + ")");

            if (oldVersion >= notificationsSchemaVersion)
                db.execSQL("ALTER TABLE Notifications ADD COLUMN timestamp TEXT NULL");
            db.execSQL("ALTER TABLE AppSettings ADD COLUMN IAMDeltaToken TEXT NULL");
            // The version 7 rebuild (and the version 2 step) create Scheme with qrDisplayMsg.
            if (oldVersion >= schemeRebuildVersion)
                db.execSQL("ALTER TABLE Scheme ADD COLUMN qrDisplayMsg TEXT NULL");
        }
    }

    /**
     * Builds SchemeTemp from the current definition, copies rows across by explicit column names,
     * then drops Scheme and renames SchemeTemp in its place. Columns not named in the INSERT, here
     * qrDisplayMsg, start out NULL. The _id values are copied, so Card and SchemeEnrolment rows
     * still point at the same scheme ids.
     */
    private void rebuildSchemeTable(SQLiteDatabase db){
        Timber.tag(logTag).d("running rebuildSchemeTableWithoutRenderPackTableFK_v2_4_1...");
        db.execSQL(createSchemeTableSql("SchemeTemp"));
        // Lists the source and target columns by name rather than using SELECT *. This keeps the
        // copy correct even when the old table's column order differs from createSchemeTableSql,
        // as it does after the ALTER steps appended columns.
        db.execSQL("INSERT INTO SchemeTemp (_id, GlobalSchemeID, FriendlyName, SchemePrefix, schemeState, ExpiryRetention, CancelledRetention, RefreshCardDataEveryHours, MetadataID, QRCodeKey, QRCodeIV, cardDataEncKey, SupportNumber, Icon," +
                " SchemeURL, isSkillSight, MSSchemeID, dataEndPoint, renderItemsJSON, renderItemsDeltaToken, renderImagesDeltaToken, isRetired, LastModified) SELECT _id, GlobalSchemeID, FriendlyName, SchemePrefix, schemeState, ExpiryRetention, CancelledRetention, RefreshCardDataEveryHours, MetadataID, QRCodeKey, QRCodeIV, cardDataEncKey, SupportNumber," +
                " Icon," +
                " SchemeURL, isSkillSight, MSSchemeID, dataEndPoint, renderItemsJSON, renderItemsDeltaToken, renderImagesDeltaToken, isRetired, LastModified FROM Scheme");
        // The drop comes after the copy, so the old rows are only discarded once they are in
        // SchemeTemp.
        db.execSQL("DROP TABLE Scheme");
        db.execSQL("ALTER TABLE SchemeTemp RENAME TO Scheme");
    }

}
