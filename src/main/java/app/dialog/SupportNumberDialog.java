/*
 * Shows a titled message dialog with an OK button that dismisses it and, when a support number is
 * supplied, a button that dials that number through Navigator.dialPhone.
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
 * Takes its title, message and support number from the "title", "msg" and "supportNumber" keys of
 * getArguments().
 */
public class SupportNumberDialog extends androidx.appcompat.app.AppCompatDialogFragment {
    TextView messageView;
    TextView supportNumberButton;

    private void onOkClick(View v) {
        getDialog().dismiss();
    }

    private void onSupportNumberClick(String supportNumber, View v) {
        Navigator.dialPhone(getActivity(), supportNumber);
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is dereferenced directly, so this fragment must be shown as a dialog.
        getDialog().setTitle(getArguments().getString("title"));

        View dialogView = li.inflate(rpl.vircarda.R.layout.dialog_msg_with_support_number, container, false);

        messageView = dialogView.findViewById(rpl.vircarda.R.id.dlg_support_number_msg);
        supportNumberButton = dialogView.findViewById(rpl.vircarda.R.id.dlg_support_number_btn);

        messageView.setText(getArguments().getString("msg"));
        dialogView.findViewById(rpl.vircarda.R.id.dlg_support_number_btn_ok).setOnClickListener(v -> onOkClick(v));
        String supportNumber = getArguments().getString("supportNumber");
        // A null or empty number leaves the dial button as the layout defines it, with no text,
        // listener or visibility change. A non-empty number is captured in the click lambda here.
        if (!TextUtils.isEmpty(supportNumber)) {
            supportNumberButton.setText(supportNumber);
            supportNumberButton
                    .setOnClickListener(v -> onSupportNumberClick(supportNumber,v));
            supportNumberButton.setVisibility(View.VISIBLE);
        }

        return dialogView;
    }
}
