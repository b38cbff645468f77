/*
 * Tests the in-app message list and its message dialog for members onboarded on the test server.
 * It covers listing, opening and answering a message, and the stats posted for delivery, reading,
 * clicks and deletion. It also covers the browser button and attachments, the QR code and hero
 * image layouts, multi-select delete with undo, offline and failed-download behaviour, and how a
 * stored scheme message is classed. listFor onboards a member and waits for the two messages. open
 * clicks a row and returns the view of the InAppMessageDialog found among the activity's
 * fragments. Fetching, posting and rendering finish asynchronously, so checks poll with
 * TestEnv.waitFor.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.rpl.skillswallet.global.LogoType;
import android.rpl.skillswallet.models.IAMStat;
import android.rpl.skillswallet.models.ServerNotification;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.app.AlertDialog;

import android.rpl.skillswallet.activities.IAMListActivity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.dialog.InAppMessageDialog;
import app.storage.facade.CardUpdater;

@RunWith(AppTestRunner.class)
public class InAppMessageTest {

    @Test
    public void listOpenAnswerAndPostStats() {
        IAMListActivity screen = listFor("CSCS-100234", "1234");
        RecyclerView list = screen.findViewById(R.id.iam_recycler_view);
        // The row indices that open() takes follow this order: 0 is the feedback message and 1 the
        // welcome message.
        assertEquals("Site induction feedback", text(list.getChildAt(0), R.id.iam_list_title));
        assertEquals("Welcome to Vircarda", text(list.getChildAt(1), R.id.iam_list_title));
        // Listing alone posts one Delivered stat per message, so two stats exist before anything
        // is opened.
        TestEnv.waitFor("the Delivered stats to be posted", () -> TestEnv.server().iamStats().size() == 2);

        View dialog = open(screen, 0);
        assertEquals("Site induction feedback", text(dialog, R.id.iam_title));
        assertEquals("Did you receive a site induction on your first day? Please tell us.", text(dialog, R.id.iam_message));
        assertTrue(text(dialog, R.id.iam_date_received).matches("Received: 0[23]/12/2024 \\d\\d:\\d\\d"));
        assertEquals("Yes", text(dialog, R.id.iam_btn_action_one));
        assertEquals("No", text(dialog, R.id.iam_btn_action_two));
        assertEquals("More info", text(dialog, R.id.iam_btn_action_three));
        // The two attachments are, in order, the site induction pack (a PDF download) and the FAQ
        // link, as the next test shows.
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.iam_attachments_container)).getChildCount());

        dialog.findViewById(R.id.iam_btn_action_one).performClick();
        // The outbox line names iam-0002, which identifies the first row's message and the source
        // of the stats expected below.
        TestEnv.waitFor("the answer to reach the server", () -> TestEnv.server().outbox().contains("result for iam-0002 from [CSCS-100234]: yes"));
        TestEnv.waitFor("the dialog to close", () -> shownDialogs(screen).isEmpty());
        assertEquals("Thank you, your answer has been sent", ShadowToast.getTextOfLatestToast());
        // Opening the message hides its read dot in the list.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iam_list_read_dot).getVisibility());
        TestEnv.waitFor("the Read and ButtonClick stats to be posted", () -> TestEnv.server().iamStats().size() == 4);
        // Two Delivered stats from listing come first, then Read from opening and ButtonClick from
        // the answer.
        assertEquals(List.of("iam-0001 Delivered", "iam-0002 Delivered", "iam-0002 Read", "iam-0002 ButtonClick"), TestEnv.server().iamStats());
        // Stats are removed from local storage once posted, so the stored table ends up empty.
        TestEnv.waitFor("the posted stats to leave the device", () -> CardUpdater.NotificationDb.getIamStats().isEmpty());
    }

    @Test
    public void browserButtonAndAttachmentsOpenTheirTargets() {
        IAMListActivity screen = listFor("CSCS-100234", "1234");
        RecyclerView list = screen.findViewById(R.id.iam_recycler_view);
        View dialog = open(screen, 0);
        ViewGroup attachments = dialog.findViewById(R.id.iam_attachments_container);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Earlier starts are cleared so each getNextStartedActivity below returns the intent from
        // this test's own clicks.
        app.clearNextStartedActivities();
        // On a device the app's external files lie under external storage (FileProvider's root); Robolectric keeps them apart.
        String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        // Cutting the path at "/Android/" turns /x/Android/data/<package>/files into /x, the
        // directory set as external storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(files.substring(0, files.indexOf("/Android/"))));

        // The "More info" button asks for confirmation first; the browser starts only after the
        // positive button.
        dialog.findViewById(R.id.iam_btn_action_three).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Navigate to URL", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that starts the browser intent before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.cscs.example/inductions", app.getNextStartedActivity().getDataString());

        assertEquals("Induction FAQ", ((TextView) attachments.getChildAt(1)).getText().toString());
        attachments.getChildAt(1).performClick();
        // The FAQ attachment opens its URL straight away, with no confirmation dialog.
        assertEquals("https://www.cscs.example/inductions/faq", app.getNextStartedActivity().getDataString());

        assertEquals("Site induction pack", ((TextView) attachments.getChildAt(0)).getText().toString());
        attachments.getChildAt(0).performClick();
        // The PDF attachment is downloaded before its viewer starts, so the test polls for the
        // intent.
        TestEnv.waitFor("the attachment to be opened", () -> app.peekNextStartedActivity() != null);
        Intent open = app.getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        // The file is shared through the app's file provider as a content URI, which needs the
        // storage root set above.
        assertTrue(open.getDataString().startsWith("content://rpl.vircarda.provider/"));

        List<String> stats = new ArrayList<>();
        for (IAMStat stat : CardUpdater.NotificationDb.getIamStats()) stats.add(stat.getIamAppEventType() + " " + stat.getComponentID());
        // containsAll is used because other stats from this test may also be stored and their
        // order is not checked.
        assertTrue(stats.toString(), stats.containsAll(List.of("ButtonClick More info", "AttachmentClick Induction FAQ", "AttachmentClick Site induction pack")));
    }

    @Test
    public void qrCodeHeroImageAndAppButton() {
        // This member's rows are a QR code message at 0 and a hero image message at 1.
        IAMListActivity screen = listFor("SKG-200118", "9753");
        RecyclerView list = screen.findViewById(R.id.iam_recycler_view);

        View qr = open(screen, 0);
        assertEquals("Your Leeds Station gate pass", text(qr, R.id.iam_title));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.iam_qr_code_container).getVisibility());
        assertNotNull(((ImageView) qr.findViewById(R.id.iam_qr_code)).getDrawable());
        assertEquals(View.GONE, qr.findViewById(R.id.iam_hero_image_container).getVisibility());
        // This message has one action button, so the second is hidden.
        assertEquals(View.GONE, qr.findViewById(R.id.iam_btn_action_two).getVisibility());
        assertEquals("All messages", text(qr, R.id.iam_btn_action_one));
        qr.findViewById(R.id.iam_btn_action_one).performClick();
        assertEquals("All messages button successfully clicked", ShadowToast.getTextOfLatestToast());
        // The "All messages" button shows a toast and starts the list screen again.
        assertEquals(IAMListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // shownDialog returns the first message dialog among the fragments, so the open one must
        // be dismissed and gone before the next open().
        shownDialog(screen).dismiss();
        TestEnv.waitFor("the dialog to close", () -> shownDialogs(screen).isEmpty());
        View hero = open(screen, 1);
        assertEquals("Welcome to Vircarda", text(hero, R.id.iam_title));
        // The hero image appears only once loaded, so its container's visibility is polled.
        TestEnv.waitFor("the hero image", () -> hero.findViewById(R.id.iam_hero_image_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, hero.findViewById(R.id.iam_qr_code_container).getVisibility());
        // With no buttons at all, the whole button container is hidden, not only each button.
        assertEquals(View.GONE, hero.findViewById(R.id.iam_action_buttons_container).getVisibility());
    }

    @Test
    public void deleteWithUndoThenEmptyListWithNotificationsOffHint() {
        IAMListActivity screen = listFor("CSCS-100234", "1234");
        RecyclerView list = screen.findViewById(R.id.iam_recycler_view);
        // Notifications are switched off so the empty list later shows the notifications-off hint.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        deleteBoth(screen, list);
        View snackbar = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("2 messages have been deleted", ((TextView) snackbar).getText().toString());
        // Undo in the snackbar brings both messages back, and storage still holds two, so nothing
        // is deleted while the snackbar is up.
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestEnv.waitFor("the undo", () -> screen.findViewById(com.google.android.material.R.id.snackbar_text) == null);
        TestEnv.waitFor("the messages to be listed again", () -> list.getChildCount() == 2 && list.getVisibility() == View.VISIBLE);
        assertEquals(2, CardUpdater.NotificationDb.getNotificationCount());

        deleteBoth(screen, list);
        // This time the snackbar times out, after which the messages are gone from storage and the
        // list is replaced by the empty-list container.
        TestEnv.waitFor("the snackbar to time out", () -> screen.findViewById(com.google.android.material.R.id.snackbar_text) == null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iam_empty_list_container).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iam_notifications_off_message).getVisibility());
        assertEquals(0, CardUpdater.NotificationDb.getNotificationCount());
        List<String> stats = new ArrayList<>();
        for (IAMStat stat : CardUpdater.NotificationDb.getIamStats()) stats.add(stat.getIamId() + " " + stat.getIamAppEventType());
        // Deleted stats are stored in row order, row 0's iam-0002 before row 1's iam-0001.
        assertEquals(List.of("iam-0002 Deleted", "iam-0001 Deleted"), stats);
    }

    @Test
    public void withoutTheServerOrOfflineTheStoredMessagesAreListedAndAFailedDownloadIsTold() {
        IAMListActivity screen = listFor("CSCS-100234", "1234");
        View dialog = open(screen, 0);
        TestEnv.server().stop(); // the connection to the server is lost
        ((ViewGroup) dialog.findViewById(R.id.iam_attachments_container)).getChildAt(0).performClick();
        // Only this exact toast text ends the wait, so any other toast leaves the test waiting.
        TestEnv.waitFor("the failure to be told", () -> "Download failed. Please check your network connection.".equals(ShadowToast.getTextOfLatestToast()));

        // A new list screen, whose fetch fails with the server stopped, still lists the two stored
        // messages.
        RecyclerView list = Robolectric.buildActivity(IAMListActivity.class).setup().get().findViewById(R.id.iam_recycler_view);
        TestEnv.waitFor("the stored messages after the failed fetch", () -> list.getChildCount() == 2);

        // A null active network makes the device look offline, and opening the list then brings up
        // a dialog titled "Offline".
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        IAMListActivity offline = Robolectric.buildActivity(IAMListActivity.class).setup().get();
        Accounts.dialog("Offline");
        RecyclerView stored = offline.findViewById(R.id.iam_recycler_view);
        TestEnv.waitFor("the stored messages offline", () -> stored.getChildCount() == 2);
        assertEquals("Site induction feedback", text(stored.getChildAt(0), R.id.iam_list_title));
    }

    @Test
    public void schemeMessageFromASchemeNotOnTheDeviceIsKeptAsASystemMessage() throws Exception {
        // No member is onboarded in this test, so the scheme named in this message has no card on
        // the device.
        CardUpdater.NotificationDb.addNotification(new ServerNotification("iam-0009", 1733140800000L, "Gate pass", "Show this at the gate.",
                "SKG", LogoType.scheme, System.currentTimeMillis(), 0, null, null));
        List<ServerNotification> stored = CardUpdater.NotificationDb.getNotifications();
        assertEquals(1, stored.size());
        assertEquals("Gate pass", stored.get(0).getTitle());
        // Stored without a matching scheme on the device, the message is kept with the system logo
        // type instead of scheme.
        assertEquals(LogoType.system, stored.get(0).getNotificationLogoType());
    }

    private static void deleteBoth(IAMListActivity screen, RecyclerView list) {
        // A long press starts selection with row 0, and a plain click on row 1 adds it to the
        // selection.
        list.getChildAt(0).findViewById(R.id.iam_list_message_container).performLongClick();
        list.getChildAt(1).findViewById(R.id.iam_list_message_container).performClick();
        // The delete action exists only once selection mode is showing, so the test waits for it
        // before clicking.
        TestEnv.waitFor("the delete action", () -> screen.findViewById(R.id.iam_list_menu_action_delete) != null);
        screen.findViewById(R.id.iam_list_menu_action_delete).performClick();
        TestEnv.waitFor("the snackbar", () -> screen.findViewById(com.google.android.material.R.id.snackbar_text) != null);
    }

    /** A logged-in member's message list, once it shows the member's two messages. */
    static IAMListActivity listFor(String registrationNumber, String pin) {
        Wallet.onboard(registrationNumber, pin, registrationNumber.toLowerCase() + "@example.com");
        IAMListActivity screen = Robolectric.buildActivity(IAMListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.iam_recycler_view);
        // Every caller depends on this wait for two rows, since they index rows 0 and 1 straight
        // away.
        TestEnv.waitFor("the messages to be listed", () -> list.getChildCount() == 2);
        return screen;
    }

    private static View open(IAMListActivity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.iam_recycler_view)).getChildAt(row).findViewById(R.id.iam_list_message_container).performClick();
        // The dialog is a fragment added after the click, so shownDialog waits for it before its
        // view is returned.
        return shownDialog(screen).getView();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static InAppMessageDialog shownDialog(IAMListActivity screen) {
        TestEnv.waitFor("the message dialog", () -> !shownDialogs(screen).isEmpty());
        // The cast holds because shownDialogs keeps only InAppMessageDialog fragments, and the
        // first of them is returned.
        return (InAppMessageDialog) shownDialogs(screen).get(0);
    }

    static List<Fragment> shownDialogs(IAMListActivity screen) {
        // The fragments are copied into a new list because removeIf changes the list it is called
        // on.
        List<Fragment> dialogs = new ArrayList<>(screen.getSupportFragmentManager().getFragments());
        dialogs.removeIf(f -> !(f instanceof InAppMessageDialog));
        return dialogs;
    }
}
