/*
 * Walks new users through the onboarding screens using one shared static activity handle: the
 * helpers find, type into and click views on whichever activity was assigned last. Each test goes
 * through welcome, registration number and PIN, card preview and account creation in that order.
 * It waits between steps because each screen appears only after asynchronous work. Tests then
 * check either the started dashboard intent and the stored card and account, or the failure
 * dialogs and the logged crash report. Other tests reuse these helpers, so activity must be
 * assigned before any of them is called.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.LoginActivity;
import android.rpl.skillswallet.activities.OnBoardingActivity;
import android.rpl.skillswallet.global.AppMain;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.storage.facade.CardUpdater;

/** A new user registers with a seeded registration number and PIN and lands on the dashboard with the card. */
@RunWith(AppTestRunner.class)
public class OnboardingTest {

    /**
     * Read by every helper here and by other test classes; it must be reassigned whenever a test
     * builds or moves to a new screen, or the helpers keep acting on the old one.
     */
    static Activity activity;

    /**
     * isShown is false while the view or any ancestor is hidden, so returning null in that case
     * makes waitFor conditions pass only once the step is really on screen.
     */
    static View view(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    /**
     * The cast is unchecked, so the id must name an EditText on the current activity; setText
     * replaces whatever text was there.
     */
    static void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick returns false when no click listener is attached, so a dead control fails here
     * at once instead of surfacing later as a wait timeout.
     */
    static void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Welcome -> registration number and PIN step, then enters them and continues. */
    static void enterRegistration(String reg, String pin) {
        AppMain.regionList = null; // static: left by an earlier test; this app's own request refills it
        activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // Both the welcome button and a non-empty region list are required, and the region list
        // was cleared above, so this wait cannot pass on data left by an earlier test.
        TestEnv.waitFor("the welcome step and the region list", () -> view(R.id.btnLogin) != null && AppMain.getRegionCount() > 0);
        click(R.id.btnContinue);
        TestEnv.waitFor("the registration number step", () -> view(R.id.obRegCode) != null);
        type(R.id.obRegCode, reg);
        type(R.id.obPINNumber, pin);
        // The same continue id is clicked twice: first to leave the welcome step, then here to
        // submit the registration number and PIN.
        click(R.id.btnContinue);
    }

    /** Card preview -> create account step, where this email and a password are entered. */
    static void createAccount(String email) {
        // Waiting for a drawable, not just a visible view, holds the test until the card picture
        // has actually been set.
        TestEnv.waitFor("the card preview", () -> view(R.id.obCardImageFront) != null
                && ((ImageView) view(R.id.obCardImageFront)).getDrawable() != null);
        click(R.id.obBtnContinue);
        TestEnv.waitFor("the create account step", () -> view(R.id.obEmailAddress) != null);
        type(R.id.obEmailAddress, email);
        type(R.id.obPassword, "Passw0rdNew");
        // Clicking the checkbox ticks it, because the step was freshly opened; a second click
        // would untick it.
        click(R.id.obChkTandCs);
        click(R.id.obBtnContinue);
    }

    /**
     * Only the most recent dialog is examined, and progress dialogs are skipped. The method
     * therefore returns the result or error dialog that replaces the spinner, not an older dialog
     * still showing.
     */
    static Dialog waitForDialog() {
        TestEnv.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The registration number is typed in lower case here, while other tests use upper case, so
     * this success path also shows that case does not matter.
     */
    @Test
    public void newUserRegistersAndSeesTheDashboardWithTheCard() {
        enterRegistration("cscs-100234", "1234");
        createAccount("new.user@example.com");

        TestEnv.waitFor("the dashboard", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(CardUpdater.CardDb.cardExists("CSCS0001000001"));
        assertEquals("new.user@example.com", CardUpdater.RplAccountDb.getAccount().EmailAddress);
    }

    @Test
    public void wrongPinAndUsedRegistrationShowTheirDialogs() {
        enterRegistration("CSCS-100234", "9999");
        Dialog d = waitForDialog();
        assertEquals("Your details could not be verified.", ((TextView) d.findViewById(R.id.tv_verification_failed_msg)).getText().toString());
        assertEquals("0300 555 0101", ((TextView) d.findViewById(R.id.tv_verification_failed_support_number)).getText().toString());
        d.dismiss();

        // After the first dialog is dismissed the registration step is still current, so the
        // fields are retyped in place rather than restarting onboarding.
        type(R.id.obRegCode, "CSCS-100301");
        type(R.id.obPINNumber, "1357");
        click(R.id.btnContinue);
        Dialog used = waitForDialog();
        assertEquals("Registration Already Used", String.valueOf(shadowOf(used).getTitle()));
        TextView login = used.findViewById(R.id.btn_verification_failed_ok);
        assertEquals("LOGIN", login.getText().toString());
        // The dialog's single button leads to login when the registration is already in use.
        login.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The card is registered to another account while the user makes theirs: the failure is reported without the PIN. */
    @Test
    public void cardTakenMeanwhileIsReportedWithoutThePin() {
        enterRegistration("CSCS-100234", "1234");
        TestEnv.waitFor("the card preview", () -> view(R.id.obCardImageFront) != null);
        // The membership is given away only after the preview is shown, so verification has
        // already passed and only the account step meets the taken membership.
        TestEnv.server().giveMembership("CSCS-100234", "dana.evans@example.com");
        createAccount("new.user@example.com");
        assertEquals("Something Went Wrong", String.valueOf(shadowOf(waitForDialog()).getTitle()));
        String report = null;
        // Every entry under the crash-report tag is scanned, and the last one whose exception
        // message starts with the verification failure text wins. Its message must carry the
        // server's reason and must not contain a quoted pin key.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RaygunClient")) {
            if (item.throwable != null && item.throwable.getMessage().startsWith("VerifySchemeMember call failed")) report = item.msg;
        }
        assertTrue(report, report != null && report.contains("This membership is already registered"));
        assertFalse(report, report.contains("\"pin\""));
    }

    /** A device that still holds an account row: the new account cannot be set up on it, and the user is told. */
    @Test
    public void newAccountOnADeviceHoldingAnAccountShowsAnError() throws Exception {
        enterRegistration("CSCS-100234", "1234");
        // An account row is written directly after the registration step, so account creation
        // finds the device already holding an account.
        Accounts.register("old.user@example.com", "Passw0rdOld", "", "");
        createAccount("new.user@example.com");
        assertEquals("Something Went Wrong", String.valueOf(shadowOf(waitForDialog()).getTitle()));
        // Once the error is shown, none of the dialogs ever shown may be a progress dialog that is
        // still visible.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        // The refused setup leaves the existing account row as it was.
        assertEquals("old.user@example.com", CardUpdater.RplAccountDb.getAccount().EmailAddress);
    }
}
