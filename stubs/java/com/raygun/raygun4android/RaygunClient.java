/*
 * Stand-in for the Raygun4Android crash-reporting client (com.raygun:raygun4android), which is not served here.
 * A crash-reporting service is not rebuilt: this keeps the called members only and logs what it is sent.
 */
package com.raygun.raygun4android;

import android.app.Application;
import android.util.Log;

import com.raygun.raygun4android.messages.shared.RaygunUserInfo;

import java.util.List;
import java.util.Map;

public class RaygunClient {
    private static final String TAG = "RaygunClient";
    private static RaygunUserInfo user;

    public static void init(Application application) {
        Log.i(TAG, "init " + application.getPackageName());
    }

    public static void enableCrashReporting() {
        Log.i(TAG, "crash reporting enabled");
    }

    public static void send(Throwable throwable) {
        send(throwable, null, null);
    }

    public static void send(Throwable throwable, List tags, Map customData) {
        Log.e(TAG, "report user=" + (user == null ? null : user.getIdentifier()) + " tags=" + tags + " data=" + customData, throwable);
    }

    public static void setUser(RaygunUserInfo userInfo) {
        user = userInfo;
    }
}
