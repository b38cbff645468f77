/*
 * Walks the logged-out recovery flows against the test server. They are a password reset by SMS
 * PIN followed by a login with the new password, a password reset by email on a second visit to
 * the options screen, and a request for the account's email address by SMS. Screens are followed
 * with Accounts.next and driven through Accounts' type and click helpers. What the server sent is
 * read from the last entry of TestEnv.server().outbox(), and the SMS test parses the PIN out of
 * that entry and types it back in.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rpl.vircarda.Accounts.assertDialog;
import static rpl.vircarda.Accounts.click;
import static rpl.vircarda.Accounts.dialog;
import static rpl.vircarda.Accounts.next;
import static rpl.vircarda.Accounts.ok;
import static rpl.vircarda.Accounts.type;

import android.rpl.skillswallet.activities.ForgottenPasswordActivity;
import android.rpl.skillswallet.activities.ForgottenUserNameActivity;
import android.rpl.skillswallet.activities.LoginActivity;
import android.rpl.skillswallet.activities.ResetPasswordEnterNewPasswordActivity;
import android.rpl.skillswallet.activities.ResetPasswordSelectMobileNumberActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.storage.facade.CardUpdater;
import rpl.vircarda.R;

/** A logged-out user resets the password from the login screen, or asks for the account's email address. */
@RunWith(AppTestRunner.class)
public class ForgottenDetailsTest {
    /**
     * DANA is an address the test server has an account for; the unknown address typed first is
     * refused with "Password Reset Failed".
     */
    private static final String DANA = "dana.evans@example.com";

    @Test
    public void resetPasswordBySmsThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgotten_pwd_link).performClick();
        ForgottenPasswordActivity forgotten = next(ForgottenPasswordActivity.class);
        type(forgotten, R.id.editForgottenPasswordEmail, "nobody@example.com");
        click(forgotten, "Send");
        assertDialog("Password Reset Failed", "We could not find an account with that email address.");
        // The failure dialog is dismissed before the second attempt so the next Send reaches the
        // screen itself.
        ok(dialog("Password Reset Failed"));

        type(forgotten, R.id.editForgottenPasswordEmail, DANA);
        click(forgotten, "Send");
        ResetPasswordSelectMobileNumberActivity select = next(ResetPasswordSelectMobileNumberActivity.class);
        // The option text hides all but the last three digits; the SMS recorded afterwards shows
        // the full number, "+44 *******301" standing for +447700900301.
        click(select, "SMS to +44 *******301");
        click(select, "Send PIN");

        ResetPasswordEnterNewPasswordActivity reset = next(ResetPasswordEnterNewPasswordActivity.class);
        List<String> outbox = TestEnv.server().outbox();
        // matches() needs the whole last outbox entry to fit the pattern, and group 1 captures the
        // PIN's digits for the next screen.
        Matcher sms = Pattern.compile("SMS to \\+447700900301: Your Vircarda password reset PIN is (\\d+)").matcher(outbox.get(outbox.size() - 1));
        assertTrue(outbox.toString(), sms.matches());
        type(reset, R.id.editResetPasswordPIN, sms.group(1));
        type(reset, R.id.editResetPasswordPassword, "N3wDanaPass");
        click(reset, "Reset password");
        assertDialog("Reset Complete", "Password reset successful. You will now be redirected to the Login screen");
        ok(dialog("Reset Complete"));

        // Confirming the dialog starts a new login screen, which replaces the earlier login
        // reference.
        login = next(LoginActivity.class);
        type(login, R.id.txtLoginEmail, DANA);
        type(login, R.id.txtLoginPassword, "N3wDanaPass");
        login.findViewById(R.id.btnLoginUsingExistingAccount).performClick();
        // RegisterAppExistingAccount took the new password: the device now holds Dana's account
        // (the login steps after that are the login job's, and are not waited for here)
        TestEnv.waitFor("the password to be accepted", () -> CardUpdater.RplAccountDb.getAccount() != null);
        // The account stored on the device carries Dana's address, not just any account.
        assertEquals(DANA, CardUpdater.RplAccountDb.getAccount().EmailAddress);
    }

    /** On a later visit the options get other view ids; the email option is still known as email. */
    @Test
    public void resetPasswordByEmailOnALaterVisit() {
        // Built directly, with no login screen before it, since only the second visit to the
        // options screen matters here.
        ForgottenPasswordActivity forgotten = Robolectric.buildActivity(ForgottenPasswordActivity.class).setup().get();
        type(forgotten, R.id.editForgottenPasswordEmail, DANA);
        click(forgotten, "Send");
        // Finishing the first options screen unused and sending again opens a second one, the
        // later visit this test is about.
        next(ResetPasswordSelectMobileNumberActivity.class).finish();
        click(forgotten, "Send");
        ResetPasswordSelectMobileNumberActivity select = next(ResetPasswordSelectMobileNumberActivity.class);
        click(select, "email to " + DANA);
        click(select, "Send PIN");

        ResetPasswordEnterNewPasswordActivity reset = next(ResetPasswordEnterNewPasswordActivity.class);
        // The email-specific instructions resource must be shown, which proves the email choice
        // held on the later visit.
        assertEquals(reset.getString(R.string.reset_password_instructions_email),
                ((TextView) reset.findViewById(R.id.reset_password_instructions)).getText().toString());
        List<String> outbox = TestEnv.server().outbox();
        // startsWith is used because the rest of the email entry holds the generated PIN.
        assertTrue(outbox.toString(), outbox.get(outbox.size() - 1).startsWith("email to " + DANA));
    }

    @Test
    public void forgottenEmailAddressBySms() {
        ForgottenPasswordActivity forgotten = Robolectric.buildActivity(ForgottenPasswordActivity.class).setup().get();
        click(forgotten, "Forgotten email address?");
        ForgottenUserNameActivity username = next(ForgottenUserNameActivity.class);
        type(username, R.id.editFunMobileCountryCode, "+44");
        type(username, R.id.editFunMobileNumber, "07700900301");
        click(username, "Send");
        // "+44" is rejected with an inline error under the number, not a dialog; the same number
        // with "44" is accepted below.
        assertEquals("Please enter a valid international prefix", ((TextView) username.findViewById(R.id.tvFunMobileNumberErr)).getText().toString());

        type(username, R.id.editFunMobileCountryCode, "44");
        click(username, "Send");
        assertDialog("Forgotten Email Address", "If your recovery number has been registered,\u00A0you will receive an SMS shortly containing the email address you used to create your Cardly account.");
        // Country code 44 and national number 07700900301 are sent as +447700900301, the leading
        // zero dropped.
        assertEquals("SMS to +447700900301: Your Vircarda account email address is " + DANA,
                TestEnv.server().outbox().get(TestEnv.server().outbox().size() - 1));
    }

}
