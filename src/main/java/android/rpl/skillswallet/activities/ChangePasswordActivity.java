/*
 * Lets the user change their password by entering the current one and a new one. One TextWatcher
 * on both fields shows each clear icon and enables save only when both are filled.
 * onClickSaveChangedPassword checks the new password's strength locally, shows a progress dialog
 * and calls the change service. Its callback goes to handleResponse, which hides the dialog and
 * branches on the status. On success, handleChangeResult either shows the server's refusal or
 * confirms the change and returns to account management.
 */
package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.util.DialogUtils;
import app.cards.util.Navigator;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.InputFocusHelper;
import android.rpl.skillswallet.webservices.ChangePasswordRequest;
import android.rpl.skillswallet.webservices.ChangePasswordResponse;
import android.rpl.skillswallet.webservices.ResetPasswordSendPINResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import app.webservice.WebServiceCallback;
import crash.reporting.core.ErrorReporter;
import rpl.vircarda.R;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Shared between the save tap, the response handler and onPause.
     */
    ProgressDialog progressDialog;

    EditText oldPasswordField;
    EditText newPasswordField;
    ImageView clearOldPasswordIcon;
    ImageView clearNewPasswordIcon;
    Button saveButton;
    LinearLayout oldPasswordErrorLayout;
    /**
     * Shown when the new password fails the strength check on save, hidden once it passes.
     */
    LinearLayout newPasswordErrorLayout;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The same watcher is attached to both fields, so either edit refreshes both icons and
            // the button.
            updateClearIcons();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            //nothing
        }
    };

    private void updateClearIcons() {
        //set visibility of the field clear icons. visible is any text has been entered.
        boolean oldPasswordFilled = oldPasswordField.length() > 0;
        boolean newPasswordFilled = newPasswordField.length() > 0;

        clearOldPasswordIcon.setVisibility(oldPasswordFilled ? View.VISIBLE : View.GONE);
        clearNewPasswordIcon.setVisibility(newPasswordFilled ? View.VISIBLE : View.GONE);

        // Save is enabled only with both fields non-empty; the strength rule is checked only on
        // the tap.
        boolean fieldsFilled = oldPasswordFilled && newPasswordFilled;
        saveButton.setEnabled(fieldsFilled);
    }

    private void handleResponse(Object result, ResultStatus status, Object state, String errorMessage) {

        // The name is used only in the error reports below.
        String responseTypeName = ResetPasswordSendPINResponse.class.getName();

        progressDialog.hide();

        switch (status) {
            case OFFLINE: {
                DialogUtils.showMessageDialog(this, "Offline", "Unable to change your password when offline. Please try again when you have network connectivity.");
                break;
            }
            case SUCCESS: {
                try {
                    // The client state is expected to be the request that was sent; a wrong type
                    // throws and is caught below.
                    ChangePasswordRequest req = (ChangePasswordRequest)state;
                    ChangePasswordResponse res = (ChangePasswordResponse) result;

                    handleChangeResult(req, res);

                } catch (Exception ex) {
                    // The report and an error dialog replace the normal outcome, and the user
                    // stays on this screen with the fields kept.
                    ErrorReporter.report(new Throwable("Unexpected exception handling webservice response for [" + responseTypeName + "]"));
                    DialogUtils.showMessageDialog(this, "Error", "Error changing password. Please try again later.");
                }
                break;
            }
            case FAILED: {
                try {
                    ErrorReporter.report(new Throwable("Failed response code received for webservice call " + responseTypeName));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                DialogUtils.showToast(AppMain.getInstance(), "Error changing password. Please try again later.", false);

                // A failed call sends the user to the login screen after the toast.
                Navigator.openLogin(this, true);
                break;
            }
        }
    }

    private void handleChangeResult(final ChangePasswordRequest request, final ChangePasswordResponse response) {
        // A refusal leaves the user on this screen; a null reason falls back to generic text, and
        // dismissing the dialog does nothing more.
        if (!response.success)
        {
            DialogUtils.showDismissDialog(this, "Password Not Updated", response.failureReason == null ?
                    "Unable to change your password at this time" : response.failureReason, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });
            return;
        }

        //inform the user that the password has been changed.
        DialogUtils.showToast(this, "Your password has been updated", false);

        //go back to the account management screen.
        Navigator.openAccountManagement(this);
    }

    //------------------------------------------------------------------------------------------------------
    //Button Click Events
    //------------------------------------------------------------------------------------------------------
    public void onClickClearText_ChangePasswordNew(View view) {
        // Clearing the text fires the watcher, which hides this icon and disables save.
        this.newPasswordField.setText("");
    }

    public void onClickClearText_ChangePasswordOld(View view) {
        this.oldPasswordField.setText("");
    }

    public void onClickSaveChangedPassword(View view) {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();

        //validate new password entered
        boolean newPasswordValid = Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,100}$", newPassword);

        newPasswordErrorLayout.setVisibility(newPasswordValid ? View.GONE : View.VISIBLE);
        // Only the new password is checked here; the old one only has to be non-empty, which the
        // enabled button already ensures.
        if (!newPasswordValid)
            return;

        progressDialog.setTitle("Please wait..");
        progressDialog.setMessage("Changing your password...");
        progressDialog.show();

        //call the webservice to do the change
        WebServiceManager.changePassword("changePassword", new WebServiceCallback() {
            @Override
            public void onResult(String ep, Object result, ResultStatus status, Object clientState, String errorMessage) {
                handleResponse(result, status, clientState, errorMessage);
            }
        }, oldPassword, newPassword);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        //find view
        saveButton = findViewById(R.id.btnChangePasswordSave);
        oldPasswordField = findViewById(R.id.editChangePasswordOld);
        newPasswordField = findViewById(R.id.editChangePasswordNew);
        clearOldPasswordIcon = findViewById(R.id.editChangePasswordOld_clearBtn);
        clearNewPasswordIcon = findViewById(R.id.editChangePasswordNew_clearBtn);

        //add listener to password fields
        newPasswordField.setOnFocusChangeListener(InputFocusHelper.createMaskingFocusListener());
        newPasswordField.addTextChangedListener(textWatcher);
        oldPasswordField.setOnFocusChangeListener(InputFocusHelper.createMaskingFocusListener());
        oldPasswordField.addTextChangedListener(textWatcher);

        //error layouts
        oldPasswordErrorLayout = findViewById(R.id.errLLChangePasswordOld);
        newPasswordErrorLayout= findViewById(R.id.errLLChangePasswordNew);

        // Created last in onCreate, before any save tap can show it.
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onPause() {
        // dismiss the change password dialog
        if (progressDialog != null)
            progressDialog.dismiss();

        super.onPause();
    }
}
