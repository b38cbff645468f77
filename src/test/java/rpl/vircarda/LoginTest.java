package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.LoginActivity;
import android.rpl.skillswallet.activities.StartUpActivity;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.AuthTokenManager;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.storage.facade.CardUpdater;

/** Log in with an existing account on a new device, and again once its session has ended. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /** Enters Dana's email and this password on the login screen and presses login; the refusal dialog, if any, is returned. */
    private static Dialog logIn(String password, boolean refused) {
        TestEnv.waitFor("the login form", () -> OnboardingTest.view(R.id.txtLoginEmail) != null);
        OnboardingTest.type(R.id.txtLoginEmail, "dana.evans@example.com");
        OnboardingTest.type(R.id.txtLoginPassword, password);
        OnboardingTest.click(R.id.btnLoginUsingExistingAccount);
        if (refused) return OnboardingTest.waitForDialog();
        TestEnv.waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return null;
    }

    @Test
    public void existingAccountLogsInAndReachesTheDashboard() {
        OnboardingTest.activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the password field, once focused, shows its text as a text field
        EditText password = OnboardingTest.activity.findViewById(R.id.txtLoginPassword);
        assertTrue(password.requestFocus());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        Dialog refused = logIn("WrongPassw0rd", true);
        assertEquals("Login unsuccessful", String.valueOf(shadowOf(refused).getTitle()));
        refused.dismiss();

        logIn("Passw0rdDana", false);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dana.evans@example.com", CardUpdater.RplAccountDb.getAccount().EmailAddress);
        // The account's membership came with the app config; its card is not loaded until the user adds it.
        assertEquals(1, CardUpdater.SchemeEnrolmentDb.getEnrolmentCount());
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        assertEquals(0, CardUpdater.CardDb.getCardCount());
        assertEquals(true, dashboard.findViewById(R.id.card_view_no_cards).isShown());
    }

    /** A device that logged in and then lost its session logs back in with its password, as the same app. */
    @Test
    public void loggedOutDeviceLogsBackInWithItsPassword() throws Exception {
        OnboardingTest.activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn("Passw0rdDana", false);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String appId = CardUpdater.RplAccountDb.getAccountKey(null);

        // The server forgets the session: the access token has expired and the refresh token is refused.
        TestEnv.server().expireAccessTokens();
        AuthTokenManager.refreshToken = "forgotten";
        Robolectric.buildActivity(StartUpActivity.class).setup();
        for (int i = 0; i < 1500 && AppPreferences.isUserAuthorised(); i++) { // the splash waits, its clock stopped
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        OnboardingTest.activity = Accounts.next(LoginActivity.class);

        // a wrong password is refused, and dismissing the message opens the login screen again
        logIn("WrongPassw0rd", true).dismiss();
        assertFalse(AppPreferences.isUserAuthorised());
        OnboardingTest.activity = Accounts.next(LoginActivity.class);

        logIn("Passw0rdDana", false);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPreferences.isUserAuthorised());
        assertEquals(appId, AppPreferences.databaseKey);
        assertEquals(appId, CardUpdater.RplAccountDb.getAccountKey(null));
        assertEquals("dana.evans@example.com", CardUpdater.RplAccountDb.getAccount().EmailAddress);
    }
}
