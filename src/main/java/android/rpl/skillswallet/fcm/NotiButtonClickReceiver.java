/*
 * Handles taps on notification action buttons. The broadcast carries the notification ID and a
 * JSON ButtonNotificationClickAction. An app action opens DashboardActivity, a browser action
 * opens its URL in a viewer, and the notification is then cancelled.
 */
package android.rpl.skillswallet.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.global.NotificationActionType;
import android.rpl.skillswallet.models.ButtonNotificationClickAction;

import com.google.gson.Gson;

public final class NotiButtonClickReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            int notiId = intent.getIntExtra("EXTRA_BUTTON_CLICKED_ACTION_NOTI_ID", 0);
            // An ID of 0 means the extra is absent, so the broadcast is ignored.
            if (notiId != 0) {
                String actionJson = intent.getStringExtra("EXTRA_BUTTON_CLICKED_ACTION_JSON");
                if (actionJson != null) {
                    ButtonNotificationClickAction actionData = new Gson().fromJson(actionJson, ButtonNotificationClickAction.class);
                    if (actionData != null) {
                        NotificationActionType actionType = actionData.actionType;
                        // This early return and the ones below leave the notification in the tray;
                        // only paths that reach the end cancel it, including the default case for
                        // other action types.
                        if (actionType == null) {
                            return;
                        }
                        switch (actionType) {
                            case app:
                                // appLaunchActivity is only checked for null; the activity started
                                // is always DashboardActivity.
                                if (actionData.appLaunchActivity == null) {
                                    return;
                                }

                                Intent appIntent = new Intent(context, DashboardActivity.class);
                                // A new task is needed because this context belongs to a receiver,
                                // not an activity.
                                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (context != null) {
                                    context.startActivity(appIntent);
                                }

                                break;
                            case browser:
                                if (actionData.url == null) {
                                    return;
                                }

                                Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionData.url));
                                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (context != null) {
                                    context.startActivity(actionIntent);
                                }

                                break;
                            default:
                                break;
                        }

                        Object systemService = context != null ? context.getSystemService(Context.NOTIFICATION_SERVICE) : null;
                        if (systemService instanceof NotificationManager) {
                            ((NotificationManager) systemService).cancel(notiId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Has no members; it only backs the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
