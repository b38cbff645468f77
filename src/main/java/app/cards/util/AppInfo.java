package app.cards.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.rpl.skillswallet.global.AppMain;

/**
 * App and OS versions sent to the server.
 */
public class AppInfo {
    /**
     * The manifest's versionName, or null when the package cannot be read.
     */
    public static String getSoftwareVersion() {
        Context context = AppMain.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
