package app.cards.core.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identifies the device to the server and in error reports.
 */
public class DeviceInfo {
    public static String getDeviceUuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7".
     */
    public static String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String get() {
        return getDeviceDescription();
    }
}
