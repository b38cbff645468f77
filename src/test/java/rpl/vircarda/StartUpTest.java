/*
 * Covers start-up routing and the storage facades beneath it. routeFromSplash builds the splash
 * and returns the class name of the first activity it starts. registerDevice seeds one account row
 * and sets the database key as start-up would, so the routing tests differ only in that seeding
 * and in authorisation. The facade tests pin rules the jobs rely on: one account per device, the
 * shared database handle, settings and preferences, de-duplicated pending unenrols, scheme flags
 * and cards without applets. The upgrade test builds a first-version database by hand and compares
 * upgraded column sets with a new install's.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.LoginActivity;
import android.rpl.skillswallet.activities.OnBoardingActivity;
import android.rpl.skillswallet.activities.StartUpActivity;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.AuthTokenManager;
import android.rpl.skillswallet.global.IAMAppEventType;
import android.rpl.skillswallet.global.PrefKey;
import android.rpl.skillswallet.models.RPLAccount;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.models.SchemeInfo;
import android.rpl.skillswallet.webservices.CardToUnEnrol;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.rpl.skillswallet.webservices.auth.GetTokenResponse;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.cards.util.CardUtils;
import app.cards.util.SchemeHelper;
import app.database.DatabaseManager;
import app.database.HceDatabaseHelper;
import app.error.AuthException;
import app.storage.facade.CardUpdater.CardDb;
import app.storage.facade.CardUpdater.CardUnenrolDb;
import app.storage.facade.CardUpdater.FlagDb;
import app.storage.facade.CardUpdater.NotificationDb;
import app.storage.facade.CardUpdater.RplAccountDb;
import app.storage.facade.CardUpdater.SchemeEnrolmentDb;

@RunWith(AppTestRunner.class)
public class StartUpTest {
    /** Dana's device as seeded on the stand-in server. */
    static final String DANA_APP = "38310a99-e252-48d4-a41a-be2656ee0d3a";

    /**
     * peekNextStartedActivity waits without consuming; getNextStartedActivity then consumes the
     * intent, so a later call sees only newer starts. Only the class name is returned and the
     * activity is not built.
     */
    static String routeFromSplash() {
        AppMain app = (AppMain) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(StartUpActivity.class).setup();
        TestEnv.waitFor("the splash to route", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Dana's account row on this device, and its application id read back as AppMain.initDatabase reads it at start. */
    static void registerDevice(String email) throws Exception {
        RPLAccount account = new RPLAccount();
        account.ApplicationID = DANA_APP;
        account.EmailAddress = email;
        account.AccountNumber = 1001;
        // Returns true only when no row existed, so this helper must run on a device without an
        // account.
        assertTrue(RplAccountDb.addAccountIfNone(account, null));
        // Reading the key back from the row, rather than using the constant, checks that the row
        // really stores it.
        AppPreferences.databaseKey = RplAccountDb.getAccountKey(null);
        assertEquals(DANA_APP, AppPreferences.databaseKey);
    }

    @Test
    public void newInstallCreatesDatabaseAndGoesToOnboarding() {
        AppMain app = (AppMain) RuntimeEnvironment.getApplication();
        // The application's own start-up has already run before the test body: the database file
        // exists and the server URL is set.
        assertFalse(AppMain.dbInitFailed);
        assertTrue(app.getDatabasePath("HCE_DB.db").exists());
        assertEquals(TestEnv.server().baseUrl(), AppMain.serverUrl);
        assertEquals(OnBoardingActivity.class.getName(), routeFromSplash());
    }

    @Test
    public void registeredDeviceThatIsLoggedOutGoesToLogin() throws Exception {
        registerDevice("dana.evans@example.com");
        // An account row alone does not authorise the user, so the splash sends the device to
        // login.
        assertFalse(AppPreferences.isUserAuthorised());
        assertEquals(LoginActivity.class.getName(), routeFromSplash());
    }

    /** A logged-in device fetches the app config at start-up, stores what it brings and opens the dashboard. */
    @Test
    public void loggedInDeviceRefreshesItsConfigAndAccountAtStartUp() throws Exception {
        // An outdated email is seeded, so the later wait proves the account was refreshed from the
        // server.
        registerDevice("old.address@example.com");
        // Logs in through the web service directly instead of the login screen; the callback
        // stores the tokens and sets the authorised flag that the wait polls.
        WebServiceManager.authenticateUser("login", (tag, resp, status, req, err) -> {
            AuthTokenManager.storeTokens((GetTokenResponse) resp);
            AppPreferences.setAuthorised(true);
        }, "dana.evans@example.com", "Passw0rdDana");
        TestEnv.waitFor("the tokens", () -> AppPreferences.isUserAuthorised());
        // No region config is held yet, so the one read at the end can only come from start-up's
        // config fetch.
        assertNull(AppPreferences.getRegionConfig(RuntimeEnvironment.getApplication()));

        assertEquals(DashboardActivity.class.getName(), routeFromSplash());
        // Routing finishes before the fetch does, so the test polls until the enrolment and the
        // server's email are both stored.
        TestEnv.waitFor("the account and memberships from the server", () -> SchemeEnrolmentDb.getEnrolmentCount() == 1
                && "dana.evans@example.com".equals(RplAccountDb.getAccount().EmailAddress));
        assertTrue(AppPreferences.getRegionConfig(RuntimeEnvironment.getApplication()).getShowDashboardMessagesPromo());
    }

    /** The storage rules the jobs rest on: one account per device, its refresh token, settings, pending unenrols. */
    @Test
    public void facadeKeepsAccountSettingsAndPendingUnenrols() throws Exception {
        registerDevice("dana.evans@example.com");
        try {
            // A second add throws AuthException rather than returning false.
            RplAccountDb.addAccountIfNone(new RPLAccount(), null);
            fail("a second account was added");
        } catch (AuthException expected) {
        }
        // the refused add, like a stat without a request id, leaves the shared database to its last user, who closes it
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        NotificationDb.addIamStat(null, IAMAppEventType.Read);
        assertTrue(db.isOpen());
        DatabaseManager.getInstance().closeDatabase();
        assertFalse(db.isOpen());
        // The refresh token is stored on the account row, and deleteAccount removes it together
        // with the key and the row.
        RplAccountDb.setAccountToken("refresh-1");
        assertEquals("refresh-1", RplAccountDb.getAccountToken());
        RplAccountDb.deleteAccount();
        assertNull(RplAccountDb.getAccountKey(null));
        assertNull(RplAccountDb.getAccount());

        AppPreferences.setAuthorised(true);
        assertTrue(AppPreferences.isUserAuthorised());
        AppPreferences.setAuthorised(false);
        assertFalse(AppPreferences.isUserAuthorised());
        // The server URL and region code are saved as settings; getRegionCode returns the stored
        // region code.
        FlagDb.setSettingValue("https://eu.example/", PrefKey.vircardaServerURL);
        FlagDb.setSettingValue("IE", PrefKey.vircardaServerRegionCode);
        assertEquals("https://eu.example/", FlagDb.getStringSetting(PrefKey.vircardaServerURL));
        assertEquals("IE", AppPreferences.getRegionCode());
        AppPreferences.setStringPref("2024-11-25T07:42:10Z", PrefKey.Swipes);
        AppPreferences.setStringPref(null, PrefKey.Swipes); // no date: the stored one stays
        // The expected milliseconds are the first string's instant, read as UTC as its trailing Z
        // marks.
        assertEquals(1732520530000L, AppPreferences.getPrefDate(PrefKey.Swipes).getTime());

        // A second unenrol of the same serial is ignored, so the first reason is kept; the pending
        // list holds two entries in insertion order.
        CardUnenrolDb.unenrolCard("CSCS0001000001", enumCardUnenrolReason.CLIENT_APP_ERROR);
        CardUnenrolDb.unenrolCard("CSCS0001000001", enumCardUnenrolReason.UNENROLLED_BY_USER);
        CardUnenrolDb.unenrolCard("SKG0002000001", enumCardUnenrolReason.EXPIRED);
        List<CardToUnEnrol> pending = CardUnenrolDb.getCardsToUnenrol();
        assertEquals(2, pending.size());
        assertEquals("CSCS0001000001", pending.get(0).serialNumber);
        assertEquals(enumCardUnenrolReason.CLIENT_APP_ERROR, pending.get(0).unenrolReason);
        assertEquals(enumCardUnenrolReason.EXPIRED, pending.get(1).unenrolReason);
        CardUnenrolDb.clearCardsToUnenrol();
        assertTrue(CardUnenrolDb.getCardsToUnenrol().isEmpty());
    }

    /** What the storage keeps of a scheme and a card: the scheme's SkillSight flag, no applets for card data that has none. */
    @Test
    public void facadeKeepsSchemeFlagsAndCardApplets() throws Exception {
        // Gson's fromJson accepts this lenient form, with unquoted names and single-quoted
        // strings.
        SchemeInfo info = new Gson().fromJson("{globalSchemeID: 'SKS', friendlySchemeName: 'SkillSight', metadataID: 'CSCS',"
                + " qrKey: 'a2V5', qriv: 'aXY=', isSkillSightScheme: true}", SchemeInfo.class);
        // saveScheme returns the stored scheme, whose generated id the card below is filed under.
        Scheme scheme = SchemeHelper.saveScheme(info, true);
        assertTrue(scheme.isSkillSightScheme);

        // An empty applet list and one-byte arrays produce a card stored with no applets.
        long cardId = CardDb.addCard("SKS0000000001", scheme.schemeID, new ArrayList<>(), new byte[1], new byte[1], null,
                new Date(), null, "read-token", "Sam Lee", "{}", "signature", 0);
        assertTrue(CardDb.getFullCard(cardId, false, false).Applets.isEmpty());
        // such a card cannot be turned into card data, and the crash report says why
        assertNull(CardUtils.getCardData(cardId, "sks-ms"));
        // The reason is looked for in the cause of the logged exception, not in its own message.
        assertTrue(ShadowLog.getLogsForTag("RaygunClient").stream().anyMatch(log -> log.throwable != null
                && log.throwable.getCause().getMessage().equals("Card XML could not be read.")));
    }

    /** A device still on the first database version: each upgrade step runs, and Scheme and Notifications end as a new install has them. */
    @Test
    public void firstVersionDatabaseIsUpgraded() {
        Context app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("HCE_DB-v1.db");
        // A plain platform database is opened, given the three tables by hand and stamped as
        // version 1.
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        // the tables that the upgrade alters or copies; it creates the others
        v1.execSQL("CREATE TABLE RPLAccount(_id INTEGER PRIMARY KEY, ApplicationID TEXT NOT NULL, AccountNumber LONG NOT NULL,"
                + " FirstName TEXT NULL, Surname TEXT NULL, Email TEXT NOT NULL, MobileNumber TEXT NULL, RefreshToken TEXT NULL, CreatedDate LONG NOT NULL)");
        v1.execSQL("CREATE TABLE AppSettings(_id INTEGER PRIMARY KEY, SwipesLastUpdated LONG NULL)");
        v1.execSQL("CREATE TABLE Swipe(_id INTEGER PRIMARY KEY, CardSerialNumber TEXT NOT NULL, SwipeTime LONG NOT NULL)");
        v1.setVersion(1);
        v1.close();

        // Overriding getDatabasePath makes the helper open the hand-built file whatever name it
        // asks for; opening it runs the upgrade from the stored version 1.
        SQLiteDatabase upgraded = new HceDatabaseHelper(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return file;
            }
        }).getWritableDatabase("test-passphrase");
        // The database created for a new install at app start is the reference the upgraded one
        // must match.
        SQLiteDatabase installed = DatabaseManager.getInstance().openDatabase();
        assertEquals(columns(installed, "Scheme"), columns(upgraded, "Scheme"));
        assertEquals(columns(installed, "Notifications"), columns(upgraded, "Notifications"));
        DatabaseManager.getInstance().closeDatabase();
        upgraded.close();
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new TreeSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }
}
