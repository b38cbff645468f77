/*
 * Prints rather than asserts, because the splash's route depends on whatever state the device
 * holds. The started intent's class is loaded by name and built with that intent, then its visible
 * texts are printed depth first.
 */
package rpl.vircarda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.rpl.skillswallet.activities.StartUpActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a user does (README: "Start the app"): AppMain boots against the stand-in server,
 * StartUpActivity routes after its splash delay, and the screen it opens is printed with the texts it shows.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Stand-in server: " + TestEnv.server().baseUrl());
        Robolectric.buildActivity(StartUpActivity.class).setup();
        TestEnv.waitFor("the splash to open the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        System.out.println("Screen opened: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any view that is not VISIBLE, whether GONE or INVISIBLE, is skipped together with its whole
     * subtree. Among text views, including buttons, only those with non-empty text are printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
