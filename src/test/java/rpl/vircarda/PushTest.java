/*
 * Tests the push path by handing data messages to a newly created messaging service, then checking
 * the notification tray, where each notification's tap intent leads, and which background jobs
 * were queued. Each message is one JSON object under a single "default" data key, built by push.
 * Jobs are run one at a time with Jobs.runNext, and their completion is seen through broadcasts
 * collected by Jobs.listen, which is registered before pushing. Token updates and notification
 * buttons are tested by calling the service and receiver methods directly.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.rpl.skillswallet.activities.CardReadActivity;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.IAMListActivity;
import android.rpl.skillswallet.fcm.FCMListenerService;
import android.rpl.skillswallet.fcm.NotiButtonClickReceiver;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.CardStatus;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import app.storage.facade.CardUpdater;

/** Push messages (FCM data messages, "default" payload) and notification buttons. */
@RunWith(AppTestRunner.class)
public class PushTest {
    /**
     * One serial is used for the server-side change, the push data and the stored card lookup.
     */
    private static final String CARD = "CSCS0001000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initialisers run for each test instance, so every test reads the tray through its own
     * shadow.
     */
    private final ShadowNotificationManager tray = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void cardRefreshPushShowsNotificationThenRefreshesAndChecksTheCard() throws Exception {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        // The card is changed on the server before the push, so the refresh and check jobs that
        // follow have something new to pick up.
        TestEnv.server().changeCard(CARD, true, false, "01/01/2020");
        // Listening starts before the push so no broadcast can be missed; done grows by one intent
        // per matching broadcast, in arrival order.
        List<Intent> done = Jobs.listen("CARD_RENDER_UPDATED", "CARD_STATE_CHANGED");

        push("simple_message", "Card updated", "Your CSCS card has been updated.", "card_read", "card_refresh",
                "{\"serialNumber\":\"" + CARD + "\"}");
        // Index 0 relies on the tray being empty before this push.
        Notification shown = tray.getAllNotifications().get(0);
        assertEquals("Card updated", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your CSCS card has been updated.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CardReadActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The refresh job runs before the expiry check; the second broadcast carries the changed
        // card's serial, and the stored state ends as cancelled with retention exceeded.
        assertEquals("CardDataRenderRefreshTask", Jobs.runNext());
        TestEnv.waitFor("the card to be refreshed", () -> done.size() == 1);
        assertEquals("CheckExpiredCancelledCardsTask", Jobs.runNext());
        TestEnv.waitFor("the card state change", () -> done.size() == 2);
        assertEquals(CARD, done.get(1).getStringExtra("CARD_STATE_HAS_CHANGED"));
        assertEquals(CardStatus.CANCELLED_RETENTION_EXCEEDED, CardUpdater.CardDb.getCard(CARD, false, false, false).CardState);
    }

    @Test
    public void reconciliationAndSwipePushesStartTheirTasks() throws Exception {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        List<Intent> done = Jobs.listen("BROADCAST_ACTION_SERVER_CARD_RECONCILIATION_TASK_FCM_COMPLETED",
                "BROADCAST_ACTION_SWIPE_REFRESH_TASK_COMPLETED");

        push("simple_message", "Your cards", "Please read your new message.", "message_viewer", "card_recon", "{\"id\":\"iam-0002\"}");
        push("simple_message", "Welcome", "Please read your welcome.", "message_viewer", "scheme_message", "{\"id\":\"iam-0001\"}");
        // Each tap intent carries the message id from its push data, so the messages screen can
        // open at that message.
        assertEquals("iam-0001", opens("Welcome").getStringExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE_REQUEST_ID"));
        Intent open = opens("Your cards");
        assertEquals(IAMListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("iam-0002", open.getStringExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE_REQUEST_ID"));
        // Building the messages screen from the reconciliation intent shows the requested message
        // in a dialog straight away.
        IAMListActivity messages = Robolectric.buildActivity(IAMListActivity.class, open).setup().get();
        assertEquals("Site induction feedback", InAppMessageTest.text(InAppMessageTest.shownDialog(messages).getView(), R.id.iam_title));
        // The reconciliation task is the first queued job; its completion broadcast carries the
        // task id used for push-triggered reconciliation.
        assertEquals("ServerCardReconciliationTask", Jobs.runNext());
        TestEnv.waitFor("the reconciliation broadcast", () -> done.size() == 1);
        assertEquals("TASK_ID_FCM_CARD_RECON", done.get(0).getStringExtra("SERVER_CARD_RECONCILIATION_TASK_ID"));

        push("simple_message", "", "", "card_read", "card_read_activity_refresh", null);
        push("banner", "Ignored", "An unknown type is dropped.", "card_read", "card_recon", null);
        // Neither of the last two pushes adds a notification, so the tray still holds only the two
        // posted above.
        assertEquals(2, tray.size());
        // Two swipe refresh jobs follow these pushes, after which no job is left queued.
        assertEquals("SwipeRefreshTask", Jobs.runNext());
        assertEquals("SwipeRefreshTask", Jobs.runNext());
        TestEnv.waitFor("the swipe broadcast", () -> done.size() == 2);
        assertTrue(Jobs.idle());
    }

    @Test
    public void newTokenIsSavedThenReportedOnceLoggedIn() {
        // The service is created before any account exists, so the first token can only be saved
        // locally.
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        // The trailing space is trimmed before the token is saved.
        service.onNewToken("token-1 ");
        assertEquals("token-1", AppPreferences.getGcmDeviceToken(app));

        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        // Onboarding sends the token saved earlier to the server, stored there under the device's
        // database key.
        assertEquals("token-1", TestEnv.server().deviceToken(AppPreferences.databaseKey));
        service.onNewToken("token-2");
        // Once logged in, a new token reaches the server without further calls, so the test polls
        // the server until it does.
        TestEnv.waitFor("the new token to reach the server", () -> "token-2".equals(TestEnv.server().deviceToken(AppPreferences.databaseKey)));
    }

    @Test
    public void notificationButtonsOpenTheAppOrAUrl() {
        NotiButtonClickReceiver receiver = new NotiButtonClickReceiver();
        // A blank notification with id 7 is posted first, so the browser button's receipt can be
        // seen clearing it from the tray.
        app.getSystemService(NotificationManager.class).notify(7, new Notification());
        receiver.onReceive(app, button(7, "{\"typ\":\"browser\",\"url\":\"https://www.cscs.example/\"}"));
        assertEquals("https://www.cscs.example/", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(0, tray.size());

        // Id 8 was never posted; the app action still opens the dashboard.
        receiver.onReceive(app, button(8, "{\"typ\":\"app\",\"ala\":\"dashboard\"}"));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Values are inserted unescaped, so arguments must not contain double quotes; a null data
     * leaves the data key out. A new service instance handles each message.
     */
    private void push(String type, String title, String message, String context, String action, String data) {
        String json = "{\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"message\":\"" + message + "\",\"context\":\""
                + context + "\",\"action\":\"" + action + "\"" + (data == null ? "" : ",\"data\":" + data) + "}";
        Robolectric.buildService(FCMListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("vircarda@fcm").addData("default", json).build());
    }

    /** The intent that tapping the notification with this title opens. */
    private Intent opens(String title) {
        // findFirst().get() throws when no notification has that title, which fails the test.
        Notification shown = tray.getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    /**
     * The receiver reads the notification id, which it clears from the tray, and the button's
     * action JSON from these two extras.
     */
    private static Intent button(int notificationId, String actionJson) {
        return new Intent().putExtra("EXTRA_BUTTON_CLICKED_ACTION_NOTI_ID", notificationId).putExtra("EXTRA_BUTTON_CLICKED_ACTION_JSON", actionJson);
    }
}
