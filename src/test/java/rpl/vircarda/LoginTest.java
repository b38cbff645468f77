package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.storage.facade.CardUpdater;

/** A2: log in with an existing account on a new device. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    @Test
    public void existingAccountLogsInAndReachesTheDashboard() {
        OnboardingTest.activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestEnv.waitFor("the login form", () -> OnboardingTest.view(R.id.txtLoginEmail) != null);
        OnboardingTest.type(R.id.txtLoginEmail, "dana.evans@example.com");
        OnboardingTest.type(R.id.txtLoginPassword, "WrongPassw0rd");
        OnboardingTest.click(R.id.btnLoginUsingExistingAccount);
        Dialog refused = OnboardingTest.waitForDialog();
        assertEquals("Login unsuccessful", String.valueOf(shadowOf(refused).getTitle()));
        refused.dismiss();

        OnboardingTest.type(R.id.txtLoginPassword, "Passw0rdDana");
        OnboardingTest.click(R.id.btnLoginUsingExistingAccount);
        TestEnv.waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dana.evans@example.com", CardUpdater.RplAccountDb.getAccount().EmailAddress);
        // The account's membership came with the app config; its card is not loaded until the user adds it.
        assertEquals(1, CardUpdater.SchemeEnrolmentDb.getEnrolmentCount());
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        assertEquals(0, CardUpdater.CardDb.getCardCount());
        assertEquals(true, dashboard.findViewById(R.id.card_view_no_cards).isShown());
    }
}
