package app.cards.core.util;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {
    /**
     * False when the user has turned off the app's notifications or the channel. A channel that
     * does not exist (always so below API 26) is not checked.
     */
    public static boolean areNotificationsEnabled(Context context, String channelId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        NotificationChannelCompat channel = manager.getNotificationChannelCompat(channelId);
        return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE);
    }
}
