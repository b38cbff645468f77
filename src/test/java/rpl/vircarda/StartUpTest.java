package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.rpl.skillswallet.activities.OnBoardingActivity;
import android.rpl.skillswallet.activities.StartUpActivity;
import android.rpl.skillswallet.global.AppMain;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;



@RunWith(AppTestRunner.class)
public class StartUpTest {

    @Test
    public void newInstallCreatesDatabaseAndGoesToOnboarding() {
        AppMain app = (AppMain) RuntimeEnvironment.getApplication();
        assertFalse(AppMain.dbInitFailed);
        assertTrue(app.getDatabasePath("HCE_DB.db").exists());
        assertEquals(TestEnv.server().baseUrl(), AppMain.serverUrl);

        ActivityController<StartUpActivity> splash = Robolectric.buildActivity(StartUpActivity.class).setup();
        TestEnv.waitFor("the splash to route", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
