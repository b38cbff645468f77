/*
 * Receives push messages and device token changes from Firebase Cloud Messaging. Each message's
 * JSON is read from the "default" data key and parsed into a NotiPayload whose server data is
 * never null. The payload may be shown as a tray notification, and is then dispatched to
 * background work chosen by its action. Payloads that cannot be parsed are reported to Raygun with
 * the raw text, and nothing else happens. Token events store the token in shared preferences and,
 * for a logged-in user, send a changed token to the server.
 */
package android.rpl.skillswallet.fcm;

import android.rpl.skillswallet.activities.CardReadActivity;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.IAMListActivity;
import android.rpl.skillswallet.backgroundservices.CardDataRenderRefreshTask;
import android.rpl.skillswallet.backgroundservices.ServerCardReconciliationTask;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.models.ServerNotificationData;
import android.rpl.skillswallet.webservices.WebServiceManager;

import app.cards.util.IdGenerator;
import app.cards.core.util.NotificationUtils;
import app.cards.util.SchemeHelper;
import app.cards.util.SwipeTaskStarter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.raygun.raygun4android.RaygunClient;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import rpl.vircarda.R;

import timber.log.Timber;

public class FCMListenerService extends FirebaseMessagingService {
    /**
     * Matched by exact name against the payload's "type" string; a name outside this list makes
     * parsePayload reject the whole payload.
     */
    private enum NotiType {
        simple_message,
        message_with_action,
        open_browser_url,
        unknown, //Client default for an unrecognised value.
        rich_message
    }


    /**
     * Resolved from "action": a JSON null or an unmatched name gives not_set, while a missing key
     * gives unknown.
     */
    private enum NotiAction {
        card_refresh,
        card_recon,
        skillsight_refresh,
        unknown, //Client default for an unrecognised value.
        new_card,
        card_read_activity_refresh,
        not_set,
        scheme_membership_revoked,
        scheme_message,
    }

    /**
     * Resolved from "context" the same way as NotiAction: a JSON null or an unmatched name gives
     * not_set, a missing key gives unknown.
     */
    private enum NotiContext {
        skillsight,
        card_read,
        message_viewer,
        unknown, //Client default for an unrecognised value.
        not_set
    }

    /**
     * Parsed form of one push message; once parsePayload returns it, type, context, action and
     * serverData are non-null, while title and message may be null.
     */
    private class NotiPayload {
        public NotiType type;
        public NotiAction action;
        public NotiContext context;
        public String title;
        public String message;
        public String dataJson;
        public ServerNotificationData serverData;
    }

    /**
     * Icon and optional accent colour for every notification built here; color only matters when
     * useColor is true.
     */
    private class NotificationConfig {
        public int icon;
        public boolean useColor;
        public int color;
    }

    private final int cardReadNotiId = 14333;   //CardReadActivity (a newer notification replaces the previous one)
    /**
     * Action name sent with the token-change request to the web service.
     */
    private final String tokenChangedAction = "TokenHasChanged";


    /**
     * Returns a value from 0 to 9999998, so each notification that is not a card read gets its own
     * tray slot instead of replacing an earlier one.
     */
    private int randomNotificationId() {
        Random random = new Random();
        return random.nextInt(9999999);
    }

    /**
     * Runs the follow-up work for the action whether or not a notification was shown;
     * skillsight_refresh, unknown, new_card and scheme_message have no case and do nothing here.
     */
    private void dispatchPayload(NotiPayload payload) {
        switch (payload.action) {
            case card_refresh:
                // serverData cannot be null here because hydrateServerData fills it, so only the
                // serial number needs checking; an empty serial skips the refresh.
                if (!TextUtils.isEmpty(payload.serverData.serialNumber)) {
                    startCardRefresh(payload.serverData.serialNumber);
                }
                break;

            case card_recon:
                startCardReconciliation();
                break;

            case card_read_activity_refresh:
                SwipeTaskStarter.start(this);
                break;

            case scheme_membership_revoked:
                SchemeHelper.refreshSchemesFromServer();
                break;
            case not_set:

                break;
        }
    }

    /**
     * Posts one notification on the general channel that AppMain creates; auto-cancel removes it
     * when tapped.
     */
    private void showNotification(NotiPayload payload) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationConfig config = getNotificationConfig();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "2a7c3822-1b03-4bf3-8a06-f827825f1e68")
                .setSmallIcon(config.icon)
                .setContentTitle(payload.title)
                .setContentText(payload.message)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setSound(soundUri);

        if (config.useColor) {
            builder.setColor(config.color);
        }

        //Select a notification ID...
        int notificationId;
        if (payload.context == NotiContext.card_read) {
            //All card read notifications share the same ID, so a new one replaces the current one in the tray...
            notificationId = cardReadNotiId;
        } else {
            notificationId = randomNotificationId();
        }

        //Apply the content intent (the notification ID as request code keeps each notification's own extras)
        PendingIntent pendingContentIntent = PendingIntent.getActivity(this, notificationId, createNotificationIntent(payload), PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingContentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService may return null, in which case the notification is dropped without a
        // report.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }


    /**
     * Picks the activity opened on tap: card_read opens CardReadActivity, and message_viewer with
     * a non-empty message opens IAMListActivity with the server request id. Every other case,
     * including not_set and an empty message, reaches DashboardActivity through the null fallback
     * below.
     */
    private Intent createNotificationIntent(NotiPayload payload) {
        Intent intent = null;

        switch (payload.context) {
            case card_read:
                intent = new Intent(this, CardReadActivity.class);
                break;

            case message_viewer:
                if (!TextUtils.isEmpty(payload.message)) {

                    //We have a message to display. Open the message viewer...
                    intent = new Intent(this, IAMListActivity.class);
                    intent.putExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE", true);
                    intent.putExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE_REQUEST_ID", payload.serverData.id);
                }

                break;

            case not_set:

                break;

            default:
                intent = new Intent(this, DashboardActivity.class);
                break;

        }
        if (intent == null) {
            //Default here if not set above...
            intent = new Intent(this, DashboardActivity.class);
        }

        return intent;
    }


    /**
     * The accent colour is only set on Lollipop and later; earlier versions keep the builder's
     * default.
     */
    private NotificationConfig getNotificationConfig() {
        NotificationConfig config = new NotificationConfig();

        config.useColor = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        config.icon = R.drawable.push_noti_white_test;
        if (config.useColor) {
            config.color = Color.rgb(61, 4, 110); //Purple (#3d046e)
        }

        return config;
    }

    /**
     * Queues a full card reconciliation, tagged with an ID that marks FCM as the trigger.
     */
    private void startCardReconciliation() {
        Intent intent = new Intent(this, ServerCardReconciliationTask.class);
        intent.putExtra("SERVER_CARD_RECONCILIATION_TASK_ID", "TASK_ID_FCM_CARD_RECON");
        ServerCardReconciliationTask.enqueue(this, intent);
    }


    /**
     * Queues a render refresh for the one card with this serial number, with the expired/cancelled
     * check switched on.
     */
    private void startCardRefresh(String serialNumber) {
        if (serialNumber == null) {
            return;
        }

        Intent intent = new Intent(this, CardDataRenderRefreshTask.class);
        intent.putExtra("EXTRA_CARD_RENDER_RUN_EXPIRED_CANCELLED_CHECK", true);
        intent.putExtra("CARD_RENDER_SERIAL_NUMBER_TO_BE_UPDATED", serialNumber);

        CardDataRenderRefreshTask.startRefresh(this, intent);
    }


    /**
     * Gson turns the raw data JSON into ServerNotificationData. Malformed JSON is reported to
     * Raygun and swallowed. In every outcome serverData ends up non-null, which dispatchPayload
     * and createNotificationIntent rely on.
     */
    private void hydrateServerData(NotiPayload payload) {
        //Data string...
        if (payload.dataJson != null) {
            try {
                Gson mapper = new Gson();
                payload.serverData = mapper.fromJson(payload.dataJson, ServerNotificationData.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                RaygunClient.send(new Throwable("Exception hydrating noti json data string in FCMListenerService.", ex));
            }
        }

        //Never leave serverData as null...
        if (payload.serverData == null) {
            payload.serverData = new ServerNotificationData();
        }
    }

    /**
     * Returns null for empty text, invalid JSON or an unrecognised type. Example:
     * {"type":"simple_message","action":"card_recon"} yields context unknown, because the key is
     * missing, and action card_recon. With "action":"foo" instead, the action would be not_set.
     */
    private NotiPayload parsePayload(String fcmJson) {
        //Expected keys in the payload: type, title, message, data, context and action.

        if (TextUtils.isEmpty(fcmJson)) return null;

        JSONObject jsonRoot;
        try {
            jsonRoot = new JSONObject(fcmJson);
        } catch (JSONException ex) {
            return null;
        }

        NotiPayload pl = new NotiPayload();

        try {
            // A missing type defaults to unknown; an unmatched name throws from Enum.valueOf, and
            // the outer catch returns null.
            pl.type = Enum.valueOf(NotiType.class, jsonRoot.optString("type", "unknown"));
            pl.title = jsonRoot.optString("title", null);
            pl.message = jsonRoot.optString("message", null);

            // A missing data key leaves dataJson null, and hydrateServerData then supplies an
            // empty object.
            pl.dataJson = jsonRoot.optString("data", null);
            hydrateServerData(pl);

            try {
                String contextName = jsonRoot.optString("context", "unknown");
                // org.json returns a JSON null value as the text "null", so that text is mapped to
                // not_set before valueOf is tried.
                pl.context = contextName.equals("null") ? NotiContext.not_set : Enum.valueOf(NotiContext.class, contextName);
            } catch (Exception ex) {
                ex.printStackTrace();
                pl.context = NotiContext.not_set;
            }

            try {
                String action = jsonRoot.optString("action", "unknown");
                pl.action = action.equals("null") ? NotiAction.not_set : Enum.valueOf(NotiAction.class, action);
            } catch (Exception ex) {
                ex.printStackTrace();
                pl.action = NotiAction.not_set;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return pl;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.tag("VIR_FCM").d("FCM push noti received...");
        if (remoteMessage == null) return;
        Map<String, String> rawPayload = remoteMessage.getData();
        if (rawPayload == null) return;

        //The payload JSON is read from the "default" key...
        String payloadJson = rawPayload.get("default");
        // Messages without the "default" key are ignored without any report, unlike unparsable
        // ones.
        if (payloadJson == null) return;
        Timber.tag("VIR_FCM").d(payloadJson);

        //Parse payload data...
        NotiPayload payload = parsePayload(payloadJson);
        // The raw JSON goes to Raygun as custom data so the unrecognised format can be inspected.
        if (payload == null) {
            Map<String, String> extraData = new HashMap<>();
            extraData.put("noti-payload", payloadJson);
            RaygunClient.send(new Throwable("Unrecognised push notification format received. See user data for details."), null, extraData);
            return;
        }

        //Display payload as a popup message...
        if (NotificationUtils.areNotificationsEnabled(this, "2a7c3822-1b03-4bf3-8a06-f827825f1e68")) {
            if (payload.message != null && payload.title != null) {
                if (payload.message.length() > 0 && payload.title.length() > 0) { //This also rules empty strings out.
                    showNotification(payload);
                }
            }
        }

        //Perform additional work...
        dispatchPayload(payload);
    }

    @Override
    public void onNewToken(String deviceToken) {
        //The device registration token may change. Save it, and send it to the server when it differs from the stored one.
        Timber.tag("VIR_FCM").d("FCM device token event received. Token may have changed. New token: " + deviceToken);
        if (TextUtils.isEmpty(deviceToken)) return;
        deviceToken = deviceToken.trim();

        // Get current token and save the new one...
        String currentToken = AppPreferences.getGcmDeviceToken(this);
        if (currentToken != null) currentToken = currentToken.trim();
        AppPreferences.setGcmDeviceToken(this, deviceToken);

        if (!IdGenerator.isUserLoggedIn()) {
            return; //User not logged in, no need to notify server of the device token change.
        }

        //Token has changed - notify server...
        if (!deviceToken.equals(currentToken)) {
            Timber.tag("VIR_FCM").d("Notifying Acme server of FCM device token change.");
            // The response callback is empty, so a failed request is neither retried nor reported
            // here.
            WebServiceManager.appDeviceTokenHasChanged(tokenChangedAction, (requestId, result, status, requestParams, errorMessage) -> {
            }, AppPreferences.databaseKey, deviceToken);

        }
    }


}
