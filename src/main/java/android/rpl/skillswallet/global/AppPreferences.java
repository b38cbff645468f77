/*
 * Static accessors for app settings kept in two places: the settings database through
 * CardUpdater.FlagDb, and the private SharedPreferences file
 * "android.rpl.skillswallet.app-settings". Each SharedPreferences setter writes with apply, which
 * updates the in-memory values at once and saves to disk in the background, so a following getter
 * sees the new value. AppMain fills deviceUuid and databaseKey at startup.
 */
package android.rpl.skillswallet.global;

import app.storage.facade.CardUpdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.rpl.skillswallet.webservices.RegionConfig;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Date;

public class AppPreferences {
    ///#region Public properties and variables
    public static String deviceUuid;
    /**
     * Set from the account database during AppMain's database start-up, and passed with the
     * device-token change request.
     */
    public static String databaseKey;
    public static boolean initialised = false;
    //#endregion

    //#region Iam helper methods
    public static Long getIamDeltaToken(){
        //Returns null if no value has been set yet
        String result = CardUpdater.FlagDb.getStringSetting(PrefKey.iamDeltaToken);
        if(result == null) return null;

        // A stored value that is not a decimal long makes parseLong throw NumberFormatException.
        return Long.parseLong(result);
    }

    public static void setIamDeltaToken(Long token){
        // token must not be null: Long.toString takes a primitive, so unboxing a null throws
        // NullPointerException.
        CardUpdater.FlagDb.setSettingValue(Long.toString(token), PrefKey.iamDeltaToken);
    }
    //#endregion

    //#region Values stored in the settings database
    public static boolean isUserAuthorised() {
        // Reads false when the flag has never been stored.
        return CardUpdater.FlagDb.getBooleanSetting(PrefKey.isAuthorised, false);
    }

    public static Date getPrefDate(PrefKey key) {
        return CardUpdater.FlagDb.getDate(key);
    }

    public static void setAuthorised(boolean isAuthorised) {
        CardUpdater.FlagDb.setBooleanSetting(isAuthorised, PrefKey.isAuthorised);
    }

    /**
     * Stores a date string under a date key (SchemeInfo or Swipes).
     */
    public static void setStringPref(String dateValue, PrefKey date) {
        CardUpdater.FlagDb.saveValue(dateValue, date);
    }

    public static String getRegionCode() {
        return CardUpdater.FlagDb.getStringSetting(PrefKey.vircardaServerRegionCode);
    }

    //#endregion

    //#region Simple Device SharedPref storage methods
    public static int getIamPostStatErrorCount(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        // Defaults to 50 when no count has been stored.
        return pref.getInt("IAMPostStatErrorCount", 50);
    }

    public static RegionConfig getRegionConfig(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        String serialized = pref.getString("region_config", null);
        // Returns null when nothing is stored or the stored text is empty; otherwise Gson rebuilds
        // the object from the JSON saved by setRegionConfig.
        if (TextUtils.isEmpty(serialized)) return null;

        Gson mapper = new Gson();
        return mapper.fromJson(serialized, RegionConfig.class);
    }

    public static boolean shouldShowDashboardNag(Context context) {
        SharedPreferences pref = context.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        // False until set; AppMain sets it to true on every app start.
        return pref.getBoolean("SHOW_DASHBOARD_MOBILE_NAG", false);
    }

    public static boolean shouldShowFastLoadBanner(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        return pref.getBoolean("show_fast_load_banner", false);
    }

    public static String getGcmDeviceToken(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        // Returns null until a token has been stored, which the messaging service does on each
        // token event.
        return pref.getString("GCMDeviceToken", null);
    }

    public static void setIamPostStatErrorCount(Context ctx, int newErrorCount) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("IAMPostStatErrorCount", newErrorCount);
        editor.apply();
    }

    /**
     * Stores the text as given; getRegionConfig expects it to be RegionConfig JSON.
     */
    public static void setRegionConfig(Context ctx, String serialized) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("region_config", serialized);
        editor.apply();
    }

    public static void setShowDashboardNag(Context context, boolean boolPref) {
        SharedPreferences pref = context.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SHOW_DASHBOARD_MOBILE_NAG", boolPref);
        editor.apply();
    }

    /**
     * AppMain.applyRegionInfo copies each applied region's flag here.
     */
    public static void setShowFastLoadBanner(Context ctx, boolean boolPref) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("show_fast_load_banner", boolPref);
        editor.apply();
    }

    public static void setGcmDeviceToken(Context ctx, String deviceToken) {
        SharedPreferences pref = ctx.getSharedPreferences("android.rpl.skillswallet.app-settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("GCMDeviceToken", deviceToken);
        editor.apply();
    }
    //#endregion
}
