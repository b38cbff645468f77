/*
 * UI tests of adding a scheme and loading its cards, run in Robolectric against the test server.
 * Each starts from Wallet.onboard, which leaves a device holding one card; the verify helper types
 * a registration number and PIN into SchemeVerificationActivity, and either the extra values
 * screen or AddCardsActivity follows. AddCardsActivity draws one card at a time and each Load
 * click enrols it; the run ends on the dashboard with a toast, or on an error dialog. Every step
 * is checked on screen and in the CardUpdater tables.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.rpl.skillswallet.activities.AddCardsActivity;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.SchemeVerificationActivity;
import android.rpl.skillswallet.activities.SchemeVerificationExtraValuesActivity;
import android.rpl.skillswallet.activities.SelectSchemeActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.storage.facade.CardUpdater;

@RunWith(AppTestRunner.class)
public class AddCardTest {

    @Test
    public void addsASchemeThatAsksForExtraValues() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The floating action button opens scheme selection.
        dash.findViewById(R.id.fab).performClick();

        SelectSchemeActivity select = Accounts.next(SelectSchemeActivity.class);
        ListView schemes = select.findViewById(R.id.listSchemes);
        TestEnv.waitFor("the scheme list", () -> schemes.getAdapter() != null);
        assertEquals(1, schemes.getAdapter().getCount());
        ArrayList<View> add = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case; the
        // first match is clicked.
        select.getWindow().getDecorView().findViewsWithText(add, "Add scheme", View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();

        // The number is typed in lower case; the stored account id checked at the end is upper
        // case.
        SchemeVerificationExtraValuesActivity extra = verify(Accounts.next(SchemeVerificationActivity.class), "skg-200117", "8642");
        assertEquals("Date of birth", Wallet.text(extra, R.id.txtVerificationCustomValue1));
        assertEquals("Home postcode", Wallet.text(extra, R.id.txtVerificationCustomValue2));
        // This scheme asks for two extra values, so the third row is hidden.
        assertEquals(View.GONE, extra.findViewById(R.id.llVerificationCustomField3).getVisibility());
        extra.findViewById(R.id.editVerificationCustomValue1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a 0-based month, so month 2 is the third month and the field shows 03
        // in dd/MM/yyyy.
        picker.updateDate(1985, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field is filled from the picker's callback, so the test waits for text before
        // comparing it.
        TestEnv.waitFor("the picked date", () -> Wallet.text(extra, R.id.editVerificationCustomValue1).length() > 0);
        assertEquals("14/03/1985", Wallet.text(extra, R.id.editVerificationCustomValue1));
        ((TextView) extra.findViewById(R.id.editVerificationCustomValue2)).setText("LS1 4AP");
        extra.findViewById(R.id.btnVerifyExtraValues).performClick();

        AddCardsActivity load = Accounts.next(AddCardsActivity.class);
        // The load screen is told the scheme by its global id, and the scheme is recorded as
        // enrolled before any card has been loaded.
        assertEquals("SKG", load.getIntent().getStringExtra("EXTRA_LOAD_CARDS_GLOBAL_SCHEME_ID"));
        assertTrue(CardUpdater.SchemeEnrolmentDb.isEnrolled("SKG"));
        assertEquals("SKG-200117", CardUpdater.SchemeEnrolmentDb.getSchemeAccountId("SKG"));
    }

    @Test
    public void loadsEveryCardOfTheSchemeOneByOne() {
        Wallet.onboard("SKG-200118", "9753", "erin@example.com");
        verify(Robolectric.buildActivity(SchemeVerificationActivity.class).setup().get(), "CSCS-100235", "2468"); // no values missing: straight on to the scheme's cards

        AddCardsActivity load = Accounts.next(AddCardsActivity.class);
        View actions = load.findViewById(R.id.layout_load_card_actions);
        // Two cards come from the verified scheme; with the card from onboarding the dashboard
        // ends with three.
        for (int card = 1; card <= 2; card++) {
            TestEnv.waitFor("card " + card + " to be drawn", () -> actions.getVisibility() == View.VISIBLE);
            // the first card has another behind it, so it may be left for later
            assertEquals(card == 1 ? View.VISIBLE : View.GONE, load.findViewById(R.id.btn_load_card_later).getVisibility());
            load.findViewById(R.id.btn_load_card).performClick();
            // The action buttons hide while a card is enrolled and reappear when the next card is
            // drawn, so their visibility marks each step.
            TestEnv.waitFor("card " + card + " to be enrolled", () -> actions.getVisibility() == View.GONE);
        }

        DashboardActivity dash = Accounts.next(DashboardActivity.class);
        // The toast uses the plural form because more than one card was loaded.
        assertEquals("Your CSCS cards have been loaded successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(3, CardUpdater.CardDb.getCardCount());
        assertTrue(CardUpdater.CardDb.cardExists("CSCS0001000003"));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.container_card_carousel).getVisibility());
        // The counter reads the 1-based position, a bar and the total, starting on the first card.
        assertEquals("1 | 3", Wallet.text(dash, R.id.dashboard_carousel_counter));
        ViewPager carousel = dash.findViewById(R.id.card_carousel_viewpager);
        carousel.setCurrentItem(carousel.getCurrentItem() + 1);
        assertEquals("2 | 3", Wallet.text(dash, R.id.dashboard_carousel_counter));
        carousel.setCurrentItem(2); // swiped back to the first round of pages: its third card
        assertEquals("3 | 3", Wallet.text(dash, R.id.dashboard_carousel_counter));
    }

    @Test
    public void aQueuedCardTheServerFailsToSendEndsTheLoadWithAnError() {
        Wallet.onboard("SKG-200118", "9753", "erin@example.com");
        // Set before verification so the failure is in place when the load screen asks for card
        // data.
        TestEnv.server().failApi("v2/CardData/GetCardData");
        verify(Robolectric.buildActivity(SchemeVerificationActivity.class).setup().get(), "CSCS-100235", "2468");

        AddCardsActivity load = Accounts.next(AddCardsActivity.class);
        TestEnv.waitFor("the first card to be drawn", () -> load.findViewById(R.id.layout_load_card_actions).getVisibility() == View.VISIBLE);
        // The test expects this click to end in the error dialog rather than in a second card.
        load.findViewById(R.id.btn_load_card).performClick();
        AlertDialog failed = Accounts.dialog("Error");
        assertEquals("Error getting card. Please try again later.", shadowOf(failed).getMessage().toString());
        Accounts.ok(failed);

        Accounts.next(DashboardActivity.class);
        // The singular toast and a count of two mean one card from this scheme was kept besides
        // the onboarded one.
        assertEquals("Your CSCS card has been loaded successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(2, CardUpdater.CardDb.getCardCount());
    }

    @Test
    public void aCardWhoseExpiryDoesNotParseIsNotLoaded() {
        // Set before onboarding so the server already holds this expiry text when the card is
        // loaded; the load is expected to refuse it.
        TestEnv.server().setCardExpiry("CSCS0001000001", "2027-05-31");
        Wallet.onboard("SKG-200118", "9753", "erin@example.com");
        verify(Robolectric.buildActivity(SchemeVerificationActivity.class).setup().get(), "CSCS-100234", "1234");

        AddCardsActivity load = Accounts.next(AddCardsActivity.class);
        TestEnv.waitFor("the card to be drawn", () -> load.findViewById(R.id.layout_load_card_actions).getVisibility() == View.VISIBLE);
        load.findViewById(R.id.btn_load_card).performClick();

        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Card Load Failed", shadowOf(failed).getTitle().toString());
        assertEquals("It was not possible to load the card due to bad dataJSON. This has been reported. Please try again later",
                shadowOf(failed).getMessage().toString());
        // The refused load is reported as a handled error; the crash-reporting client logs it
        // under its own tag, where the message is matched in full.
        assertTrue(ShadowLog.getLogsForTag("RaygunClient").stream().anyMatch(log -> log.throwable != null && log.throwable.getMessage().equals(
                "Card load aborted for serial number [CSCS0001000001] because the expiry date is either null or not in a recognised date format.")));
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Dismissing the failure returns to scheme selection, and the count stays at the onboarded
        // card alone.
        Accounts.next(SelectSchemeActivity.class); // no card was loaded
        assertFalse(CardUpdater.CardDb.cardExists("CSCS0001000001"));
        assertEquals(1, CardUpdater.CardDb.getCardCount());
    }

    @Test
    public void verificationStopsAtABadNumberAWrongPinABadExtraValueAndAHeldScheme() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        SchemeVerificationActivity verify = Robolectric.buildActivity(SchemeVerificationActivity.class).setup().get();
        TextView number = verify.findViewById(R.id.txtVerificationRegCode), pin = verify.findViewById(R.id.editPIN);
        View next = verify.findViewById(R.id.btnNextVerify);

        // A number without the scheme prefix is flagged on the form.
        number.setText("100235");
        pin.setText("2468");
        next.performClick();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.errRegNumber).getVisibility());

        number.setText("SKG-200118");
        pin.setText("0000");
        next.performClick();
        // The failure is shown in a dialog fragment, so the test waits for the fragment to be
        // added before reading its message.
        TestEnv.waitFor("the verification result", () -> verify.getSupportFragmentManager().findFragmentByTag("") != null);
        View failed = ((DialogFragment) verify.getSupportFragmentManager().findFragmentByTag("")).getDialog().findViewById(R.id.tv_verification_failed_msg);
        assertEquals("Your details could not be verified.", ((TextView) failed).getText().toString());

        // Valid credentials on the same screen now move on to the extra values screen.
        SchemeVerificationExtraValuesActivity extra = verify(verify, "SKG-200117", "8642");
        ((TextView) extra.findViewById(R.id.editVerificationCustomValue1)).setText("14/03/1985");
        ((TextView) extra.findViewById(R.id.editVerificationCustomValue2)).setText("LS1");
        extra.findViewById(R.id.btnVerifyExtraValues).performClick();
        assertEquals(View.VISIBLE, extra.findViewById(R.id.errVerificationCustomValue2).getVisibility());
        assertEquals("Enter a UK postcode", Wallet.text(extra, R.id.txtErrMsgVerificationCustomValue2));
        assertEquals(View.GONE, extra.findViewById(R.id.errVerificationCustomValue1).getVisibility());

        number.setText("CSCS-100235"); // a scheme this device holds already
        // Only the number changed; the PIN from the previous step is still in its field when the
        // already-held dialog appears.
        next.performClick();
        AlertDialog held = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Scheme Already Registered", shadowOf(held).getTitle().toString());
        assertEquals("You have already registered with CSCS.\n\nWould you like to download cards for this scheme now?", shadowOf(held).getMessage().toString());
        // Accepting starts the card load for the held scheme and finishes the verification screen.
        held.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor("the scheme's cards", () -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals("CSCS", shadowOf(verify).getNextStartedActivity().getStringExtra("EXTRA_LOAD_CARDS_GLOBAL_SCHEME_ID"));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void aSchemesLastCardLoadsAloneAndThenNoneAreLeft() {
        Wallet.onboard("CSCS-100235", "2468", "beth@example.com"); // her first card
        AddCardsActivity load = pickScheme();
        TestEnv.waitFor("the other card", () -> load.findViewById(R.id.layout_load_card_actions).getVisibility() == View.VISIBLE);
        // Only one card remains, so it cannot be left for later.
        assertEquals(View.GONE, load.findViewById(R.id.btn_load_card_later).getVisibility());
        load.findViewById(R.id.btn_load_card).performClick();
        Accounts.next(DashboardActivity.class);
        assertEquals("Your CSCS card has been loaded successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(CardUpdater.CardDb.cardExists("CSCS0001000003"));

        // Picking the scheme again after its last card is loaded gives the no-more-cards dialog
        // instead of a card.
        pickScheme();
        TestEnv.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No More Cards Found", shadowOf(none).getTitle().toString());
        assertEquals("You have successfully loaded all available cards for this scheme.", shadowOf(none).getMessage().toString());
        // Accepting returns to scheme selection.
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Accounts.next(SelectSchemeActivity.class);
    }

    private static AddCardsActivity pickScheme() {
        // Clears earlier dialogs so the wait after the second pick cannot take a dialog left from
        // the first load.
        ShadowAlertDialog.reset();
        SelectSchemeActivity select = Robolectric.buildActivity(SelectSchemeActivity.class).setup().get();
        ListView schemes = select.findViewById(R.id.listSchemes);
        TestEnv.waitFor("the scheme list", () -> schemes.getAdapter() != null);
        // Clicks the first row by position and id, with no row view passed.
        schemes.performItemClick(null, 0, schemes.getAdapter().getItemId(0));
        return Accounts.next(AddCardsActivity.class);
    }

    /** Types the registration number and PIN into the verification screen as a user would; the server's answer opens the extra values screen. */
    static SchemeVerificationExtraValuesActivity verify(SchemeVerificationActivity verify, String registrationNumber, String pin) {
        ((TextView) verify.findViewById(R.id.txtVerificationRegCode)).setText(registrationNumber);
        ((TextView) verify.findViewById(R.id.editPIN)).setText(pin);
        // Asserts the button is enabled with both fields filled before clicking it.
        assertTrue(verify.findViewById(R.id.btnNextVerify).isEnabled());
        verify.findViewById(R.id.btnNextVerify).performClick();
        return Accounts.next(SchemeVerificationExtraValuesActivity.class);
    }
}
