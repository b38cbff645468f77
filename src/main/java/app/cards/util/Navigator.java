/*
 * Starts the app's screens and a few system screens through Intents, one static method per
 * destination. Each method builds an Intent, adds the extras the target reads by string key, and
 * calls startActivity on the given context. Methods with newTask or clearHistory add
 * FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK, which empties the back stack so the target
 * becomes the only screen; the other methods stack the target on the current task. Only openUrl
 * and dialPhone catch launch failures, and they report them as a boolean.
 */
package app.cards.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.rpl.skillswallet.activities.AccountManagementActivity;
import android.rpl.skillswallet.activities.AddCardsActivity;
import android.rpl.skillswallet.activities.ChangeEmailAddressActivity;
import android.rpl.skillswallet.activities.ChangePasswordActivity;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.ForgottenPasswordActivity;
import android.rpl.skillswallet.activities.ForgottenUserNameActivity;
import android.rpl.skillswallet.activities.IAMListActivity;
import android.rpl.skillswallet.activities.LoginActivity;
import android.rpl.skillswallet.activities.MobileNumberInputActivity;
import android.rpl.skillswallet.activities.OnBoardingActivity;
import android.rpl.skillswallet.activities.ResetPasswordEnterNewPasswordActivity;
import android.rpl.skillswallet.activities.ResetPasswordSelectMobileNumberActivity;
import android.rpl.skillswallet.activities.SchemeMembershipsActivity;
import android.rpl.skillswallet.activities.SchemeVerificationActivity;
import android.rpl.skillswallet.activities.SchemeVerificationExtraValuesActivity;
import android.rpl.skillswallet.activities.SelectSchemeActivity;
import android.rpl.skillswallet.activities.WebViewActivity;
import android.rpl.skillswallet.global.RegistrationType;
import android.rpl.skillswallet.webservices.ResetPasswordInitialiseResponse;
import android.rpl.skillswallet.webservices.VerifySchemeMemberResponse;
import android.text.TextUtils;

import com.google.gson.Gson;

public class Navigator {

    /**
     * No new-task flag is set here, so the context should be an Activity; the platform requires
     * FLAG_ACTIVITY_NEW_TASK when starting from other contexts.
     */
    public static void openAccountManagement(Context context) {
        Intent intent = new Intent(context, AccountManagementActivity.class);
        context.startActivity(intent);
    }

    public static boolean openUrl(Context context, String url) {
        try {
            // A null url, or no app able to view the URI, ends in the catch and gives false
            // instead of crashing the caller.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openChangeEmail(Context context) {
        Intent intent = new Intent(context, ChangeEmailAddressActivity.class);
        context.startActivity(intent);
    }

    public static void openChangePassword(Context context) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        context.startActivity(intent);
    }

    public static void openDashboard(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        context.startActivity(intent);
    }

    public static void openDashboardTask(Context context, boolean newTask) {
        Intent intent = new Intent(context, DashboardActivity.class);

        // Clearing the task makes the dashboard the root, so Back leaves the app instead of
        // returning to the screen that called this.
        if (newTask)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static void openForgottenPassword(Context context, boolean isFastLogin) {
        Intent forgottenPasswordIntent = new Intent(context, ForgottenPasswordActivity.class);
        // isFastLogin is sent as the EXTRA_SHOW_UP_NAVIGATION value; openForgottenUserName and
        // openLoginWithEmail use the same key.
        forgottenPasswordIntent.putExtra("EXTRA_SHOW_UP_NAVIGATION", isFastLogin);
        context.startActivity(forgottenPasswordIntent);
    }

    public static void openForgottenUserName(Context context, boolean isFastLogin) {
        Intent intent = new Intent(context, ForgottenUserNameActivity.class);
        intent.putExtra("EXTRA_SHOW_UP_NAVIGATION", isFastLogin);
        context.startActivity(intent);
    }

    /**
     * The list opens the message with this request id.
     */
    public static void openNotificationsWithRequest(Context context, String requestId) {
        Intent intent = new Intent(context, IAMListActivity.class);
        intent.putExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE", true);
        // requestId is added as given, even when it is null.
        intent.putExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE_REQUEST_ID", requestId);
        context.startActivity(intent);
    }

    public static void openIamList(Context context) {
        Intent notificationsIntent = new Intent(context, IAMListActivity.class);
        context.startActivity(notificationsIntent);
    }

    /**
     * globalSchemeId is added even when it is null, and the flags follow the same newTask rule as
     * the other launchers.
     */
    public static void openAddCards(Context context, String globalSchemeId, boolean newTask) {
        Intent intent = new Intent(context, AddCardsActivity.class);
        intent.putExtra("EXTRA_LOAD_CARDS_GLOBAL_SCHEME_ID", globalSchemeId);

        if (newTask)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static void openLogin(Context context, boolean clearHistory) {
        // A null email skips the address extra, so the login screen receives no address.
        openLoginWithEmail(context, clearHistory, null);
    }

    public static void openLoginWithEmail(Context context, boolean clearHistory, String emailAddress) {
        Intent intent = new Intent(context, LoginActivity.class);

        if (!TextUtils.isEmpty(emailAddress))
            intent.putExtra("EXTRA_LOGIN_EMAIL_ADDRESS", emailAddress);

        // The two cases exclude each other: a cleared history leaves no previous screen, so the
        // up-navigation extra is sent only when history is kept.
        if (clearHistory)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        else
            intent.putExtra("EXTRA_SHOW_UP_NAVIGATION", true);

        context.startActivity(intent);
    }

    public static void openMobileNumberInput(Context context, boolean newTask, RegistrationType registrationMode) {
        Intent intent = new Intent(context, MobileNumberInputActivity.class);
        // The receiving screen must read the mode back under the same key and type.
        intent.putExtra("EXTRA_MOBILE_NUMBER_INPUT_MODE", registrationMode);

        if (newTask)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static boolean dialPhone(Context context, String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in and places no call. The
            // number is appended without encoding, and a missing dialer gives false.
            intent.setData(Uri.parse("tel:" + phone));
            context.startActivity(intent);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static void openOnBoarding(Context context) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        // Onboarding always starts on a cleared task, whatever screen called it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static void openResetPasswordNewPassword(Context context, boolean newTask, boolean isEmailReset, String emailAddress, String sessionId) {
        Intent intent = new Intent(context, ResetPasswordEnterNewPasswordActivity.class);
        // These plain keys differ from the EXTRA_ keys used elsewhere, so the reset screens must
        // read exactly emailReset, emailAddress and sessionID.
        intent.putExtra("emailReset", isEmailReset);
        intent.putExtra("emailAddress", emailAddress);
        intent.putExtra("sessionID", sessionId);

        if (newTask)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static void openResetPasswordSelectMobile(Context context, boolean newTask, String emailAddress, String sessionId, ResetPasswordInitialiseResponse webService) {
        Intent intent = new Intent(context, ResetPasswordSelectMobileNumberActivity.class);
        // The response travels as JSON text made by Gson rather than as an object, so the target
        // screen has to parse it back.
        intent.putExtra("EXTRA_PASSWORD_RESET_INITIALISE_RESPONSE_JSON",
                new Gson().toJson(webService));
        intent.putExtra("emailAddress", emailAddress);
        intent.putExtra("sessionID", sessionId);

        if (newTask)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static void openSchemeMemberships(Context context) {
        Intent intent = new Intent(context, SchemeMembershipsActivity.class);
        context.startActivity(intent);
    }

    public static void openSchemeVerification(Context context) {
        openSchemeVerificationWithUri(context, null, null);
    }

    public static void openSchemeVerificationWithUri(Context context, Uri deepLinkUri, String action) {
        Intent schemeVerificationIntent = new Intent(context, SchemeVerificationActivity.class);

        // With a deep link, the URI and action are attached and the task is cleared; without one,
        // the screen opens plainly on the current task.
        if (deepLinkUri != null) {
            schemeVerificationIntent.setData(deepLinkUri);
            schemeVerificationIntent.setAction(action);
            schemeVerificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(schemeVerificationIntent);
    }

    public static void openSchemeVerificationExtraValues(Context context, VerifySchemeMemberResponse webService) {
        Intent extrValuesIntent = new Intent(context, SchemeVerificationExtraValuesActivity.class);
        // Serialized with Gson for the same reason as the reset response: the extra carries the
        // JSON text, not the object.
        extrValuesIntent.putExtra("EXTRA_SCHEME_VERIFICATION_VALUES_JSON",
                new Gson().toJson(webService));

        context.startActivity(extrValuesIntent);
    }


    public static void openSelectScheme(Context context) {
        Intent intent = new Intent(context, SelectSchemeActivity.class);

        context.startActivity(intent);
    }

    public static void openAppNotificationSettings(Context context) {
        final Intent intent = new Intent();
        final String action;
        final int sdkVersion = Build.VERSION.SDK_INT;

        // Oreo and later use the documented EXTRA_APP_PACKAGE extra. From Lollipop up to Oreo the
        // same action is sent with app_package and app_uid extras instead. Before Lollipop the app
        // details page opens in place of the notification screen.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
            intent.setAction(action);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
            intent.setAction(action);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }

        // There is no catch here, so a device without a matching settings screen throws to the
        // caller.
        context.startActivity(intent);
    }

    public static void openWebView(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        context.startActivity(intent);
    }

}
