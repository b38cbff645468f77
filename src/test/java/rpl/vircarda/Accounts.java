/*
 * Helpers shared by the UI tests. register builds a registered, logged-in device through the real
 * web service calls; token returns only the status of a password grant; next, type, click, dialog,
 * assertDialog and ok drive Robolectric screens as a user would. Web service replies arrive
 * asynchronously, so every wait goes through TestEnv.waitFor on a condition rather than a fixed
 * delay.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.AuthTokenManager;
import android.rpl.skillswallet.models.RPLAccount;
import android.rpl.skillswallet.webservices.RegisterAppNewAccountRequest;
import android.rpl.skillswallet.webservices.RegisterAppNewAccountResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.rpl.skillswallet.webservices.auth.GetTokenResponse;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicReference;

import app.cards.core.util.DeviceInfo;
import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;

/** A registered, logged-in device made the way onboarding makes it, and small screen helpers. */
final class Accounts {
    /**
     * Only static helpers; no instances are made.
     */
    private Accounts() {
    }

    /**
     * RegisterAppNewAccount and the password grant through WebServiceManager, storing what
     * OnboardingViewModel stores: the account row, databaseKey, the tokens and the authorised flag.
     */
    static void register(String email, String password, String countryCode, String mobile) throws Exception {
        // Holds the response on success or the failing ResultStatus otherwise, so the casts below
        // throw ClassCastException and stop the test when a call fails.
        AtomicReference<Object> reply = new AtomicReference<>();
        RegisterAppNewAccountRequest request = new RegisterAppNewAccountRequest(email, password, null, null,
                countryCode, mobile, 0L, null, null, "", DeviceInfo.get());
        WebServiceManager.registerAppNewAccount(AppMain.getInstance(), "registerNew",
                (id, result, status, req, msg) -> reply.set(status == ResultStatus.SUCCESS ? result : status), request);
        TestEnv.waitFor("registration", () -> reply.get() != null);
        RegisterAppNewAccountResponse registered = (RegisterAppNewAccountResponse) reply.get();

        RPLAccount account = new RPLAccount();
        account.ApplicationID = registered.appID;
        account.AccountNumber = registered.accountNumber;
        account.EmailAddress = email;
        account.MobileCountryCode = countryCode;
        account.MobileNumber = mobile;
        CardUpdater.RplAccountDb.addAccountIfNone(account, null);
        // databaseKey is what IdGenerator.isDeviceRegistered checks, so from here the device
        // counts as registered.
        AppPreferences.databaseKey = registered.appID;

        // Cleared so the next wait does not return at once on the registration reply still held.
        reply.set(null);
        WebServiceManager.authenticateUser("authenticateUser",
                (id, result, status, req, msg) -> reply.set(status == ResultStatus.SUCCESS ? result : status), email, password);
        TestEnv.waitFor("the token", () -> reply.get() != null);
        AuthTokenManager.storeTokens((GetTokenResponse) reply.get());
        AppPreferences.setAuthorised(true);
    }

    /** The password grant for these credentials, as the app asks for it: the status it gives. */
    static ResultStatus token(String email, String password) {
        AtomicReference<ResultStatus> reply = new AtomicReference<>();
        // The status is stored whatever it is, so a refused grant ends the wait just as a granted
        // one does.
        WebServiceManager.authenticateUser("authenticateUser", (id, result, status, req, msg) -> reply.set(status), email, password);
        TestEnv.waitFor("the token", () -> reply.get() != null);
        return reply.get();
    }

    /** Builds and starts the activity the app started last, which must be of this class. */
    static <T extends Activity> T next(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek only looks, so the wait leaves the started intent in place for the next line to
        // take.
        TestEnv.waitFor(type.getSimpleName() + " to be started", () -> app.peekNextStartedActivity() != null);
        // Taking the intent removes it, so a later call sees the activity started after this one.
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the app's own intent, so
        // it sees the same extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the visible view showing exactly this text. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows \"" + text + "\"", view);
        view.performClick();
        // Running the main looper's pending work lets handlers posted by the click finish before
        // the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first, in child order: the first matching view wins. isShown is false if the view
        // or any ancestor is not visible, and contentEquals needs the whole text to match, case
        // included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a showing alert dialog with this title and returns it. */
    static AlertDialog dialog(String title) {
        TestEnv.waitFor("dialog \"" + title + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is checked, so an older dialog with this title still showing
            // under a newer one is not found.
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void assertDialog(String title, String message) {
        // toString on the message fails with NullPointerException for a dialog that has no
        // message.
        assertEquals(message, shadowOf(dialog(title)).getMessage().toString());
    }

    /** Presses the dialog's positive button, which also dismisses it. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
