package android.rpl.skillswallet.global;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.rpl.skillswallet.models.RPLAccount;
import android.rpl.skillswallet.services.Loader;
import android.rpl.skillswallet.webservices.GetRegionInfoResponse;
import android.rpl.skillswallet.webservices.RegionScheme;
import android.rpl.skillswallet.webservices.VircardaServerInfo;
import android.rpl.skillswallet.webservices.WebServiceManager;

import androidx.multidex.MultiDexApplication;

import app.storage.facade.CardUpdater;
import app.database.DatabaseManager;
import app.database.HceDatabaseHelper;
import app.cards.core.util.DeviceInfo;
import app.cards.util.IdGenerator;

import com.raygun.raygun4android.RaygunClient;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

/**
 * Holds process-wide state in static fields, set up in the order shown in onCreate.
 */
public class AppMain extends MultiDexApplication {
    private static AppMain instance = null;
    private static String logTag = "AppMain";

    public static String serverUrl;
    public static String apiKey;
    public static Boolean deviceMayBeRooted;
    public static List<VircardaServerInfo> regionList;
    public static boolean dbInitFailed;
    public static String serverMessage;

    public AppMain() {

    }

    /**
     * Null until onCreate has run.
     */
    public static AppMain getInstance() {
        return instance;
    }

    public static int getRegionCount() {
        if (regionList == null) return 0;
        return regionList.size();
    }


    //#region Startup, initialisation and region logic...

    @SuppressLint("CheckResult")
    private void requestRegionInfo() {
        // Errors go to onRegionInfoError. A failed lookup leaves serverUrl at the default set in
        // resolveServerUrl.
        Single.fromCallable(this::fetchRegionInfo)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRegionInfoReceived, this::onRegionInfoError);
    }

    private void onRegionInfoError(Throwable th) {
        th.printStackTrace();
        RaygunClient.send(new Throwable("Exception thrown when getting region info for an upgraded app.", th));
    }

    /**
     * Only GB entries are applied; if several exist, the last one wins. Each entry's regionCode
     * must be non-null.
     */
    private void onRegionInfoReceived(GetRegionInfoResponse resp) {
        if (resp.regionList == null) return; //Failure on server
        regionList = resp.regionList;

        //Apply the GB region info...
        for (VircardaServerInfo info : resp.regionList) {
            if (info.regionCode.equals("GB")) {
                AppMain.applyRegionInfo(this, info);
            }
        }
    }

    /**
     * Must run after SQLiteDatabase.loadLibs. Its result becomes AppPreferences.databaseKey, which
     * is sent with device token updates.
     */
    private void initDatabase() {
        //Open the DB ready to use...
        DatabaseManager.initializeInstance(this, new HceDatabaseHelper(this));

        //Make an early call to the DB...
        Timber.tag(logTag).d("Making first call to db...");
        AppPreferences.databaseKey = CardUpdater.RplAccountDb.getAccountKey(this);
        CardUpdater.FlagDb.initialiseFlags();
    }

    private void initErrorReporting() {
        RaygunClient.init(this);
        RaygunClient.enableCrashReporting();
    }


    /**
     * When logged out, the default URL is used and the region list is requested. When logged in, the stored URL is used. When
     * logged in with no stored URL, the default is used and a region lookup may overwrite it
     * later.
     */
    private void resolveServerUrl() {
        apiKey = Loader.getNativeText(9);
        if (!IdGenerator.isUserLoggedIn()) {
            serverUrl = Loader.getNativeText(8);
            requestRegionInfo(); //Onboarding looks scheme prefixes up in the region list
        } else {//Have a user...
            String urlPref = CardUpdater.FlagDb.getStringSetting(PrefKey.vircardaServerURL);
            if (urlPref == null) {
                serverUrl = Loader.getNativeText(8);
                Timber.tag(logTag).d("Server URL not set - probably a pre v2.4 app being upgraded. Requesting info from the server...");
                //Don't know what region to use yet - so ask the server...
                requestRegionInfo();
            } else {
                serverUrl = urlPref; //We have a value in the pref...
            }
        }
    }

    private GetRegionInfoResponse fetchRegionInfo() throws Exception {
        return WebServiceManager.getRegionInfo(this);
    }

    /**
     * Only the argument is upper-cased, so stored prefixes must already be upper case to match.
     * Returns false when no region list is loaded.
     */
    public static boolean hasSchemePrefix(String schemePrefix) {
        if (regionList == null) return false;
        boolean found = false;
        for (VircardaServerInfo info : regionList) {
            for (RegionScheme scheme : info.schemes) {
                if (scheme.prefix.equals(schemePrefix.toUpperCase())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Must run after initDatabase, because it reads the account and the settings database.
     */
    private void initSettings() {
        AppPreferences.deviceUuid = DeviceInfo.getDeviceUuid(this);
        AppPreferences.setShowDashboardNag(this, true); //Set on app start
        AuthTokenManager.refreshToken = CardUpdater.RplAccountDb.getAccountToken();
        resolveServerUrl();
    }

    /**
     * Logged-in users get region, device and account details in error reports; others get an empty
     * user. An account must exist when a user is logged in.
     */
    public static void setErrorReportUser() {
        com.raygun.raygun4android.messages.shared.RaygunUserInfo user;
        if (IdGenerator.isUserLoggedIn()) {
            user = new com.raygun.raygun4android.messages.shared.RaygunUserInfo(String.format("[Region: %s] [Device_Info: %s] [Device_UUID: %s]", AppPreferences.getRegionCode(), DeviceInfo.getDeviceDescription(), AppPreferences.deviceUuid));

            RPLAccount account = CardUpdater.RplAccountDb.getAccount();
            user.setEmail(account.EmailAddress);
            user.setFullName(String.valueOf(account.AccountNumber));
        } else {
            user = new com.raygun.raygun4android.messages.shared.RaygunUserInfo();
        }
        RaygunClient.setUser(user);
    }

    /**
     * Also updates the static serverUrl, so the change takes effect in memory at once as well as
     * in settings.
     */
    public static void applyRegionInfo(Context ctx, VircardaServerInfo regionInfo) {
        //Sets the server URL and region code, stores them in the settings and notifies the web services of the change.
        Timber.tag(logTag).d("Setting app regional info for %s", regionInfo.regionCode);
        AppMain.serverUrl = regionInfo.url;
        CardUpdater.FlagDb.setSettingValue(regionInfo.url, PrefKey.vircardaServerURL);
        CardUpdater.FlagDb.setSettingValue(regionInfo.regionCode, PrefKey.vircardaServerRegionCode);
        AppPreferences.setShowFastLoadBanner(ctx, regionInfo.showFastLoadBanner);
        WebServiceManager.notifyServerChange(regionInfo.url);
    }

    //#endregion

    //#region Error logging...

    public void logError(String message, Exception exception) {
        // Nothing is logged when both are null. A null message with an exception logs as "null
        // [Exception Details:...]".
        if (message == null && exception == null) return;

        if (exception == null) {
            RaygunClient.send(new Throwable(message));
        } else {
            RaygunClient.send(new Throwable(message + " " + "[Exception Details:" + exception.getMessage() + "]", exception));
        }
    }

    //#endregion


    //#region Push Notifications...
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // If the channel already exists, this call can only change its name and description.
        // Lights, vibration and importance keep their first values.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel("2a7c3822-1b03-4bf3-8a06-f827825f1e68", "General", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(channel);
    }

    //#endregion


    @Override
    public void onCreate() {
        // Error reporting starts first so later failures are captured. Native libraries load
        // before the database, and the database opens before settings and the error-report user.
        super.onCreate();

        instance = this;
        Timber.tag(logTag).d("AppMain onCreate...");
        initErrorReporting();

        createNotificationChannel();

        SQLiteDatabase.loadLibs(this);
        Loader.loadNativeLibrary();

        try {
            this.initDatabase();

        } catch (Exception ex) {
            RaygunClient.send(new Throwable("Unable to initialise the database on app startup. Exception thrown when opening the db for the first time.", ex));
            // Settings and the error-report user are skipped; other code can check dbInitFailed.
            dbInitFailed = true;
            return; //The app is not usable if this fails - so return here
        }

        initSettings();
        setErrorReportUser();
    }
}
