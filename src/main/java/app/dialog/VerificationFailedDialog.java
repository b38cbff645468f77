/*
 * Builds the dialog shown after a failed verification: a title, a message, a support-number
 * section and one action button. The title falls back to the verification_unsuccessful_title
 * string. Depending on the show-login-btn argument, the button either dismisses the dialog and
 * opens login via Navigator.openLogin, or only dismisses. A present support number is shown as a
 * tappable view that dials it; otherwise a separate missing-number message replaces it.
 */
package app.dialog;

import app.cards.util.Navigator;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Reads "verificationFailedTitle", "verificationFailedMsg", "scheme-support-number" and
 * "show-login-btn" from getArguments(). "show-login-btn" defaults to false when absent.
 */
public class VerificationFailedDialog extends androidx.appcompat.app.AppCompatDialogFragment {
    TextView okButton;
    TextView supportNumberView;
    TextView supportNumberMsgView;
    TextView supportNumberMissingView;
    TextView messageTextView;


    private void onLoginClick(View v) {
        getDialog().dismiss();
        Navigator.openLogin(getActivity(), false);
    }

    private void onDismissClick(View v) {
        getDialog().dismiss();
    }

    private void onSupportNumberClick(String supportNumber, View v) {
        Navigator.dialPhone(getActivity(), supportNumber);
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments().getString("verificationFailedTitle");
        String msg = getArguments().getString("verificationFailedMsg");
        String supportNumber = getArguments().getString("scheme-support-number");
        // getArguments() is read four times and must be non-null. Only show-login-btn has a
        // default, so the three strings may each be null.
        boolean showLoginButton = getArguments().getBoolean("show-login-btn", false);

        String titleToShow = title;
        if(titleToShow == null)
            titleToShow = getString(rpl.vircarda.R.string.verification_unsuccessful_title);
        getDialog().setTitle(titleToShow);

        View dialogView = li.inflate(rpl.vircarda.R.layout.dialog_verification_failed, container, false);
        supportNumberView = dialogView.findViewById(rpl.vircarda.R.id.tv_verification_failed_support_number);
        supportNumberMsgView = dialogView.findViewById(rpl.vircarda.R.id.tv_verification_failed_support_number_msg);
        supportNumberMissingView = dialogView.findViewById(rpl.vircarda.R.id.tv_verification_failed_support_number_missing_msg);
        messageTextView = dialogView.findViewById(rpl.vircarda.R.id.tv_verification_failed_msg);

        // Both branches use the same button view and change only its label and handler; for
        // example, show-login-btn true gives LOGIN, which dismisses and then opens login.
        if(showLoginButton) {
            okButton = dialogView.findViewById(rpl.vircarda.R.id.btn_verification_failed_ok);
            okButton.setText("LOGIN");
            okButton.setOnClickListener(v -> onLoginClick(v));
        }
        else {
            okButton = dialogView.findViewById(rpl.vircarda.R.id.btn_verification_failed_ok);
            okButton.setText("OK");
            okButton.setOnClickListener(v -> onDismissClick(v));
        }

        messageTextView.setText(msg);

        // TextUtils.isEmpty treats null and empty alike. The three views are toggled together, so
        // either the number with its message or the missing-number message is visible, never both.
        if (TextUtils.isEmpty(supportNumber)) {
            supportNumberView.setVisibility(View.GONE);
            supportNumberMsgView.setVisibility(View.GONE);
            supportNumberMissingView.setVisibility(View.VISIBLE);
        } else {
            supportNumberMissingView.setVisibility(View.GONE);
            supportNumberView.setText(supportNumber);
            supportNumberView
                    .setOnClickListener(v -> onSupportNumberClick(supportNumber, v));
            supportNumberView.setVisibility(View.VISIBLE);
            supportNumberMsgView.setVisibility(View.VISIBLE);
        }

        return dialogView;
    }
}
