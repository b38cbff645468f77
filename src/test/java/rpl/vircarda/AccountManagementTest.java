/*
 * UI tests of the account management screen, run in Robolectric against the test server. The
 * @Before step registers and logs in an account and opens the screen; each test clicks a label to
 * reach a sub-screen, fills it through the Accounts helpers, then checks both the app's screens
 * and the server, the latter through a fresh password grant. Three of the four tests first submit
 * a wrong password and expect an error dialog before retrying with the right one.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static rpl.vircarda.Accounts.assertDialog;
import static rpl.vircarda.Accounts.click;
import static rpl.vircarda.Accounts.dialog;
import static rpl.vircarda.Accounts.next;
import static rpl.vircarda.Accounts.ok;
import static rpl.vircarda.Accounts.type;

import android.app.Activity;
import android.rpl.skillswallet.activities.AccountManagementActivity;
import android.rpl.skillswallet.activities.ChangeEmailAddressActivity;
import android.rpl.skillswallet.activities.ChangePasswordActivity;
import android.rpl.skillswallet.activities.DeleteAccountActivity;
import android.rpl.skillswallet.activities.MobileNumberInputActivity;
import android.rpl.skillswallet.activities.OnBoardingActivity;
import android.rpl.skillswallet.global.AppPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;
import rpl.vircarda.R;

/** Change email, change password, delete account and the mobile number, each from the account management screen. */
@RunWith(AppTestRunner.class)
public class AccountManagementTest {
    private static final String EMAIL = "amy.lee@example.com", PASSWORD = "Passw0rdAmy";

    private AccountManagementActivity screen;

    @Before
    public void loggedIn() throws Exception {
        // Runs before every test, so each starts from a newly registered account with tokens
        // stored and the authorised flag set.
        Accounts.register(EMAIL, PASSWORD, "44", "7700900777");
        screen = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        // Confirms the screen shows the registered email before any test changes it.
        assertEquals("Email address: " + EMAIL, text(screen, R.id.txtAccountEmail));
    }

    @Test
    public void changeEmail() {
        click(screen, "Change email address");
        ChangeEmailAddressActivity change = next(ChangeEmailAddressActivity.class);
        type(change, R.id.editChangeEmailNew, "amy.new@example.com");
        type(change, R.id.editChangeEmailConfirm, "amy.new@example.com");
        type(change, R.id.editChangeEmailPassword, "WrongPassw0rd");
        click(change, "Save");
        assertDialog("Email Not Updated", "The password is incorrect.");
        ok(dialog("Email Not Updated"));

        // Only the password is retyped; the two new-email fields keep what was typed before the
        // failed save.
        type(change, R.id.editChangeEmailPassword, PASSWORD);
        click(change, "Save");
        // The update finishes asynchronously, so the test waits for its toast instead of asserting
        // straight after the click.
        TestEnv.waitFor("the toast", () -> "Your email address has been updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Email address: amy.new@example.com", text(next(AccountManagementActivity.class), R.id.txtAccountEmail));
        // A grant succeeding with the new email and the unchanged password shows the server holds
        // the change, not just the screen.
        assertEquals(ResultStatus.SUCCESS, Accounts.token("amy.new@example.com", PASSWORD));
    }

    @Test
    public void changePassword() {
        click(screen, "Change password");
        ChangePasswordActivity change = next(ChangePasswordActivity.class);
        type(change, R.id.editChangePasswordOld, "NotMyPassw0rd");
        type(change, R.id.editChangePasswordNew, "N3wPassword");
        click(change, "Save");
        assertDialog("Password Not Updated", "The current password is incorrect.");
        ok(dialog("Password Not Updated"));

        type(change, R.id.editChangePasswordOld, PASSWORD);
        click(change, "Save");
        TestEnv.waitFor("the toast", () -> "Your password has been updated".equals(ShadowToast.getTextOfLatestToast()));
        next(AccountManagementActivity.class);
        assertEquals(ResultStatus.SUCCESS, Accounts.token(EMAIL, "N3wPassword"));
        // BAD_REQUEST for the old password shows it was replaced on the server rather than kept
        // alongside the new one.
        assertEquals(ResultStatus.BAD_REQUEST, Accounts.token(EMAIL, PASSWORD));
    }

    @Test
    public void deleteAccount() {
        click(screen, "Delete account");
        DeleteAccountActivity delete = next(DeleteAccountActivity.class);
        type(delete, R.id.editPassword, "WrongPassw0rd");
        click(delete, "Delete account");
        // The first dialog is the confirmation warning; pressing OK sends the wrong password,
        // which the server refuses.
        ok(dialog("Warning"));
        assertDialog("Account deletion unsuccessful", "The password you entered was invalid");
        ok(dialog("Account deletion unsuccessful"));

        type(delete, R.id.editPassword, PASSWORD);
        click(delete, "Delete account");
        assertDialog("Warning", "Are you sure you wish to delete your account? This process cannot be undone.");
        ok(dialog("Warning"));
        // Once the deletion dialog is dismissed the app is expected to start onboarding.
        ok(dialog("Account deleted"));
        next(OnBoardingActivity.class);
        // The local wipe covers the account row, databaseKey (which IdGenerator.isDeviceRegistered
        // reads) and the authorised flag; the last line checks the server no longer accepts the
        // credentials.
        assertNull(CardUpdater.RplAccountDb.getAccount());
        assertNull(AppPreferences.databaseKey);
        assertFalse(AppPreferences.isUserAuthorised());
        assertEquals(ResultStatus.BAD_REQUEST, Accounts.token(EMAIL, PASSWORD));
    }

    @Test
    public void setMobileNumber() {
        click(screen, "Set mobile number");
        MobileNumberInputActivity input = next(MobileNumberInputActivity.class);
        type(input, R.id.editMobileCountryCode, "353");
        type(input, R.id.editMobileNumber, "871234567");
        click(input, "Save");
        TestEnv.waitFor("the toast", () -> "Your mobile number has been saved".equals(ShadowToast.getTextOfLatestToast()));
        // The number is checked on a new screen, so the input screen must finish first.
        TestEnv.waitFor("the screen to close", input::isFinishing);

        AccountManagementActivity again = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        // The stored number is shown as a plus sign, the country code, a space and the number.
        assertEquals("Mobile number: +353 871234567", text(again, R.id.txtAccountMobile));
    }


    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is not in the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
