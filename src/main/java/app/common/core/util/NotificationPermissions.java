package app.common.core.util;

import android.content.Context;

import app.cards.core.util.NotificationUtils;

public class NotificationPermissions {
    public static final class Checker {
        /**
         * The same check as NotificationUtils, for the channel the app posts to (created in
         * AppMain.createNotificationChannel).
         */
        public static boolean isEnabled(Context context) {
            return NotificationUtils.areNotificationsEnabled(context, "2a7c3822-1b03-4bf3-8a06-f827825f1e68");
        }
    }
}
