/*
 * Builds and shows Android alert dialogs, toasts and dialog fragments for the app's screens. Most
 * dialog methods configure an AlertDialog.Builder with title, message, button labels and listeners
 * and show it at once; the simpler ones delegate to the fuller variants with fixed labels or
 * flags. The help text is assembled as HTML from device, region and server details and parsed into
 * a Spanned, which showHtmlDialog can display with tappable links. The two fragment factories only
 * pack their inputs into an arguments bundle for the dialog class to read.
 */
package app.cards.util;

import app.dialog.SupportNumberDialog;
import app.dialog.VerificationFailedDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

public class DialogUtils {

    public static void showTwoButtonDialog(Context context, String title, String msg,
                                           String positiveText, DialogInterface.OnClickListener positiveListener,
                                           String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Delegates with cancelable false, so back or an outside touch will not close it and the
        // user must pick a button.
        showCancelableDialog(context, title, msg, positiveText, positiveListener, negativeText, negativeListener, false);
    }

    public static void showCancelableDialog(Context context, String dialogTitle, String dialogMsg,
                                            String positiveText, DialogInterface.OnClickListener positiveListener,
                                            String negativeText, DialogInterface.OnClickListener negativeListener,
                                            boolean cancelable) {
        // A null context makes the call a silent no-op rather than an exception.
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Listeners go straight to the buttons; Android closes the dialog after a button's click
        // listener runs.
        builder.setMessage(dialogMsg)
                .setTitle(dialogTitle)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener);
        builder.show();
    }

    public static void showMessageDialog(Context context, String dialogTitle, String dialogMsg) {
        // Delegates with a fixed OK label.
        showOkDialog(context, dialogTitle, dialogMsg, "OK");
    }

    public static void showOkDialog(Context context, String dialogTitle, String dialogMsg,
                                    String okText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMsg)
                .setTitle(dialogTitle)
                .setCancelable(true)
                .setPositiveButton(okText, (dialogInterface, i) -> {
                            // cancel() closes the dialog through its cancel path rather than a
                            // plain dismiss.
                            dialogInterface.cancel();
                        }
                );
        builder.show();
    }

    public static void showDismissDialog(Context context, String dialogTitle, String dialogMsg, DialogInterface.OnDismissListener dismissListener) {
        // Not cancelable, so the dialog closes only through its OK button, after which the dismiss
        // listener runs.
        showDismissableDialog(context, dialogTitle, dialogMsg, dismissListener, "OK", false);
    }

    public static void showDismissableDialog(Context context, String dialogTitle, String dialogMsg, DialogInterface.OnDismissListener dismissListener, String okText, boolean cancelable) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMsg)
                .setTitle(dialogTitle)
                .setCancelable(cancelable)
                .setPositiveButton(okText, (dialogInterface, i) -> {
                            dialogInterface.cancel();
                        }
                );
        // The dismiss listener fires whenever the dialog closes, including after the OK button's
        // cancel().
        builder.setOnDismissListener(dismissListener);
        builder.show();
    }

    public static void showThreeButtonDialog(Context context, String title, String msg,
                                             String positiveText, DialogInterface.OnClickListener positiveListener,
                                             String negativeText, DialogInterface.OnClickListener negativeListener,
                                             String middleText, DialogInterface.OnClickListener middleListener,
                                             boolean cancelable) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(msg)
                .setTitle(title)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setNeutralButton(middleText, middleListener);
        builder.show();
    }

    public static void showToast(Context context, String message, boolean isShort) { // true for SHORT, false for LONG
        Toast.makeText(context, message, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public static void showHtmlDialog(
            Context context, String title, Spanned message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(true)
                .setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.cancel());

        // The dialog is created and shown before the message view is looked up, since that view
        // only exists once the dialog has been shown.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Enable anchor href clicks.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        // Without a link movement method the anchors in the message are drawn but do not respond
        // to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static Spanned buildHelpMessage(){

        final String supportFAQUrl = "https://www.walletly.example/faq";

        // The server URL is lower-cased before matching, so a URL containing -UAT matches -uat and
        // yields a Node paragraph with the URL as stored; a URL with none of the markers gives an
        // empty string and no Node line.
        String nodeDetails = AppMain.serverUrl.toLowerCase().contains("-alpha")
                        || AppMain.serverUrl.toLowerCase().contains("-beta")
                        || AppMain.serverUrl.toLowerCase().contains("-gamma")
                        || AppMain.serverUrl.toLowerCase().contains("-training")
                        || AppMain.serverUrl.toLowerCase().contains("-uat")
                        || AppMain.serverUrl.toLowerCase().contains("192.168.")
                ? "<p>Node: " + AppMain.serverUrl + "</p>" : "";

        // The region line takes its code from the stored app preferences.
        String regionDetails = "Region: ";
        regionDetails += AppPreferences.getRegionCode();
        regionDetails += "</font>";

        // Add some basic information at the head of the help page.
        String about = "<p>App version: 2.10.4<br>"
                + "Build version: 755036000<br>"
                + String.format("Android OS version: %s", Build.VERSION.RELEASE) + "<br>"
                + regionDetails
                + "</p>";

        // The pieces are joined in a fixed order: build details, help heading, issuer contact
        // note, FAQ link, legal links, then the Node line when one was built.
        String help = about
                + "<p><b>Need Some Help?</b></p>"
                + "<p>If you are having problems downloading your virtual smartcard (including any issues with the registration email/SMS), please contact your card issuer.</p>"
                + "<p>For any issues relating to the Walletly App, please <a href=\"" + supportFAQUrl + "\">visit our Support FAQ</a>.</p>"
                + "<p><b>Legal</b><br>"
                + "<a href=\"https://www.walletly.example/privacy\">Walletly Privacy Policy</a><br>"
                + "<a href=\"https://www.walletly.example/terms-and-conditions\">Walletly Terms & Conditions</a>"
                +  (TextUtils.isEmpty(nodeDetails) ? "" : nodeDetails);


        // The HTML is parsed into a Spanned so the links survive into the dialog message.
        return Html.fromHtml(help);
    }

    public static SupportNumberDialog createReportIssueFragment(String msg, String schemeSupportNumber){
        SupportNumberDialog dialog = new SupportNumberDialog();

        Bundle bundle = new Bundle();
        bundle.putString("title", "Report issue with card");
        // The message is parsed as HTML and turned back into plain text, so tags are dropped and
        // entities decoded before it reaches the dialog.
        bundle.putString("msg", Html.fromHtml(msg).toString());
        bundle.putString("supportNumber", schemeSupportNumber);
        dialog.setArguments(bundle);

        return dialog;
    }

    public static VerificationFailedDialog createVerificationFailedFragment(String title, String msg, String schemeSupportNumber, boolean displayLoginOption){
        // The title, message, support number and a flag for showing the login button are all
        // handed over only through the arguments bundle.
        VerificationFailedDialog dialog = new VerificationFailedDialog();
        Bundle bundle = new Bundle();
        bundle.putString("verificationFailedTitle", title);
        bundle.putString("verificationFailedMsg", msg);
        bundle.putString("scheme-support-number", schemeSupportNumber);
        bundle.putBoolean("show-login-btn", displayLoginOption);
        dialog.setArguments(bundle);
        return dialog;
    }
}
