/*
 * Exercises the card screen: its four tabs, the card front and QR code, the core data, the
 * qualifications grouped under category headings, removing the card, downloading an attachment
 * after a permission round trip, and pull-to-refresh. Tests reach the screen either from the
 * dashboard or through open(tab), which sends the first stored card's id, serial number and a tab
 * index as intent extras. Tab content fills after setup, so each check first waits with
 * TestEnv.waitFor or Jobs.runUntil. qualifications flattens the list adapter's rows into strings
 * so a whole list can be compared in one assertion.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.rpl.skillswallet.activities.SelectSchemeActivity;
import android.rpl.skillswallet.models.Card;
import android.view.ViewGroup;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.DisplayCardActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.storage.facade.CardUpdater;

@RunWith(AppTestRunner.class)
public class DisplayCardTest {

    @Test
    public void tabsShowTheCardItsQrCodeCoreDataAndQualificationsByCategory() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ArrayList<View> card = new ArrayList<>();
        // findViewsWithText in content-description mode collects every view whose description
        // contains "Card", and only the first match is clicked, so the order of matches decides
        // which view opens the card screen.
        dash.getWindow().getDecorView().findViewsWithText(card, "Card", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        card.get(0).performClick();

        DisplayCardActivity display = Accounts.next(DisplayCardActivity.class);
        TabLayout tabs = display.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // This order fixes the tab indices used below and by open(): 0 is the card, 1 the QR code
        // ("Read Card"), 2 the core data and 3 the qualifications.
        assertEquals(List.of("Card", "Read Card", "Core Data", "Other Data"), titles);
        // The tab's views may not exist right after setup, so the test waits for the scheme number
        // view before reading any text from it.
        TestEnv.waitFor("the card tab", () -> display.findViewById(R.id.txtDisplaySchemeNumber) != null);
        assertEquals("CSCS-100234", Wallet.text(display, R.id.txtDisplaySchemeNumber));
        assertEquals("0300 555 0101", Wallet.text(display, R.id.txtSupportNumber));
        assertNotNull(((ImageView) display.findViewById(R.id.img_show_card_front)).getDrawable());

        select(tabs, 1);
        // The QR image is set only once it has been produced, so the test polls for a drawable
        // instead of asserting one at once.
        TestEnv.waitFor("the QR code", () -> ((ImageView) display.findViewById(R.id.card_qrcode)).getDrawable() != null);

        select(tabs, 2);
        TestEnv.waitFor("the core data", () -> display.findViewById(R.id.core_data_issued_to) != null);
        assertEquals("Mr Alan Smith", Wallet.text(display, R.id.core_data_issued_to));
        assertEquals("CSCS-100234", Wallet.text(display, R.id.core_data_scheme_reg_no));
        assertEquals("31 May 2027", Wallet.text(display, R.id.core_data_expires));
        assertEquals("01 Jun 2022", Wallet.text(display, R.id.core_data_issued_date));
        assertEquals("Gold Card", Wallet.text(display, R.id.core_data_card_type));
        assertEquals("Employer:", Wallet.text(display, R.id.txtCustomFieldLabel));
        assertEquals("Acme Build Ltd", Wallet.text(display, R.id.txtCustomFieldValue));

        // No wait follows this tab change because qualifications() waits for the list and its
        // adapter itself.
        select(tabs, 3);
        // Each category yields a "# " heading row followed by its qualifications; each row's third
        // field is the attachment message shown for that row.
        assertEquals(List.of("# Health and Safety",
                "Health, Safety and Environment Test | 01-Jun-2026 | 1 attachment (click to download)",
                "# Trade",
                "NVQ Level 3 Trowel Occupations | 31-Dec-9999 | 1 attachment (click to download)"), qualifications(display));
    }

    @Test
    public void aQualificationWithAnEmptyCategoryComesBeforeTheHeadings() {
        Wallet.onboard("CSCS-100235", "2468", "beth@example.com");
        // A qualification with an empty category gets no heading and is listed ahead of the headed
        // groups; with no attachment message the row ends in "| ", as in "Site Induction |
        // 14-Mar-2028 | ".
        assertEquals(List.of("Site Induction | 14-Mar-2028 | ",
                "# Trade",
                "NVQ Level 3 Electrotechnical Services | 31-Dec-9999 | 1 attachment (click to download)"), qualifications(open(3)));
    }

    @Test
    public void removingTheCardUnenrolsItAndLeavesTheAddCardBanner() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        DisplayCardActivity display = open(0);
        // clickMenuItem fires the toolbar item directly; nothing is removed until the confirmation
        // dialog's positive button is clicked.
        shadowOf(display).clickMenuItem(R.id.action_remove_card);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Card", shadowOf(confirm).getTitle().toString());
        assertEquals("Are you sure you want to remove this card from this device?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming leads to the dashboard, where the toast, the stored card count and the
        // no-card banner are checked.
        DashboardActivity dash = Accounts.next(DashboardActivity.class);
        assertEquals("Card has been de-enrolled", ShadowToast.getTextOfLatestToast());
        // A stored count of zero shows the card was deleted from storage, not only hidden from the
        // dashboard.
        assertEquals(0, CardUpdater.CardDb.getCardCount());
        assertEquals(View.GONE, dash.findViewById(R.id.container_card_main).getVisibility());
        assertEquals("You have no cards yet. Tap here to add a card.",
                ((TextView) ((ViewGroup) dash.findViewById(R.id.card_view_no_cards)).getChildAt(0)).getText().toString());
        dash.findViewById(R.id.card_view_no_cards).performClick();
        Accounts.next(SelectSchemeActivity.class); // the membership stays, so its cards can be loaded again
    }

    @Test
    public void aQualificationAttachmentIsDownloadedAndOpened() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        DisplayCardActivity display = open(3);
        // as on a device, the app's external files lie under the external storage the file provider shares
        ShadowEnvironment.setExternalStorageDirectory(display.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        ListView quals = display.findViewById(R.id.listViewQuals);
        TestEnv.waitFor("the qualifications", () -> quals.getAdapter() != null);
        // the user allows reading files but not writing them: told so, not asked again
        quals.getAdapter().getView(1, null, quals).findViewById(R.id.file_attachments_container).performClick();
        // Request code 1 is the code the screen uses when it asks for file access.
        assertEquals(1, shadowOf(display).getLastRequestedPermission().requestCode);
        // Read granted and write denied produces the toast, and no viewer is started, so
        // peekNextStartedActivity stays null.
        answerFileAccess(display, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("To download attachments, you will need to allow Vircarda to have file access on this device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(display).peekNextStartedActivity());

        // asked again, the user allows file access
        quals.getAdapter().getView(1, null, quals).findViewById(R.id.file_attachments_container).performClick();
        // Granting both permissions in the application makes later permission checks agree with
        // the granted answers returned on the next line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerFileAccess(display, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        // The viewer intent follows the download, so the test polls for it instead of reading it
        // at once.
        TestEnv.waitFor("a viewer for the file", () -> shadowOf(display).peekNextStartedActivity() != null);
        Intent view = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The data string is passed as the failure message, so a mismatch shows the full URI.
        assertTrue(view.getDataString(), view.getDataString().endsWith("/hs-certificate.pdf"));
    }

    @Test
        public void pullingATabSynchronisesTheCard() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        DisplayCardActivity display = open(2);
        TestEnv.waitFor("the core data", () -> display.findViewById(R.id.display_card_swipe_refresh_core_data) != null);
        // Pulling the core data tab's swipe-refresh layout starts the synchronisation.
        CardReadTest.pullDown(display.findViewById(R.id.display_card_swipe_refresh_core_data));
        // runUntil keeps running the queued jobs until any toast appears; only then is the toast's
        // text compared.
        Jobs.runUntil("the refresh", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Card successfully synchronised", ShadowToast.getTextOfLatestToast());
        // The issued-to name still reads the same after the sync, so the refreshed data matches
        // the onboarded card.
        assertEquals("Mr Alan Smith", Wallet.text(display, R.id.core_data_issued_to));
    }

    /** The user's answers (read, write) on the system's permission screen, returned to the card screen as the system returns them. */
    private static void answerFileAccess(DisplayCardActivity display, int read, int write) {
        // The permission request shows up as a started activity; taking its intent lets
        // receiveResult answer that exact request.
        Intent screen = shadowOf(display).getNextStartedActivity();
        // The extras use the framework's permission-result keys, with names and results in
        // matching order, so the first result answers read and the second write.
        shadowOf(display).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{read, write}));
    }

    /** The card as the dashboard opens it, on the given tab. */
    private static DisplayCardActivity open(int tab) {
        // get(0) throws when no card is stored, so every caller onboards a member before opening
        // the screen.
        Card card = CardUpdater.CardDb.getCards(false).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayCardActivity.class)
                .putExtra("CardID", card.CardID).putExtra("SerialNumber", card.SerialNumber).putExtra("SelectedTab", tab);
        // setup() drives the activity through create, start, post-create and resume, so the
        // requested tab is applied before the screen is returned.
        return Robolectric.buildActivity(DisplayCardActivity.class, intent).setup().get();
    }

    /** The rows of the qualifications tab: "# heading" or "title | expiry | attachments". */
    private static List<String> qualifications(DisplayCardActivity display) {
        // The && checks for the list view first, so getAdapter is never called on a list that has
        // not been inflated yet.
        TestEnv.waitFor("the qualifications", () -> display.findViewById(R.id.listViewQuals) != null
                && ((ListView) display.findViewById(R.id.listViewQuals)).getAdapter() != null);
        ListView quals = display.findViewById(R.id.listViewQuals);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < quals.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a fresh row for each position, so every row is
            // built even if the ListView never laid it out.
            View row = quals.getAdapter().getView(i, null, quals);
            // Headings and items share one row layout; a visible header layout marks the row as a
            // category heading.
            boolean heading = row.findViewById(R.id.cscs_qual_list_header_title_layout).getVisibility() == View.VISIBLE;
            rows.add(heading ? "# " + Wallet.text(row, R.id.cscs_qual_list_header_title) : Wallet.text(row, R.id.cscs_qual_list_title)
                    + " | " + Wallet.text(row, R.id.cscs_qual_list_expiry_date) + " | " + Wallet.text(row, R.id.file_attachments_download_msg));
        }
        return rows;
    }

    private static void select(TabLayout tabs, int tab) {
        tabs.getTabAt(tab).select();
        // Selecting a tab only takes effect later, so each test waits until the selected position
        // matches before it touches that tab's views.
        TestEnv.waitFor("tab " + tab, () -> tabs.getSelectedTabPosition() == tab);
    }
}
