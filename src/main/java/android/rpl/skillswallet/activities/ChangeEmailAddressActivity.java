/*
 * Lets a signed-in user change their email address by entering a new address, a confirmation and
 * their password. A TextWatcher shared by all three fields keeps the clear icons and the save
 * button in step with what is filled in. onClickSaveChangeEmail validates locally, shows a
 * progress dialog and calls the change service, whose callback goes to handleResponse.
 * handleResponse hides the dialog and branches on the result status. On success,
 * handleChangeResult either shows the server's refusal or stores the new address locally and
 * returns to account management.
 */
package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.util.DialogUtils;
import app.cards.util.Navigator;
import app.storage.facade.CardUpdater;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.InputFocusHelper;
import android.rpl.skillswallet.webservices.ChangeEmailAddressRequest;
import android.rpl.skillswallet.webservices.ChangeEmailAddressResponse;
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

public class ChangeEmailAddressActivity extends AppCompatActivity {

    /**
     * Created in onCreate, shown while the request runs, hidden when the response arrives and
     * dismissed in onPause.
     */
    ProgressDialog progressDialog;

    EditText newEmailField;
    EditText confirmEmailField;
    EditText passwordField;

    ImageView clearNewEmailIcon;
    ImageView clearConfirmEmailIcon;
    ImageView clearPasswordIcon;
    Button saveButton;

    /**
     * Each layout is shown when its field fails its check on save and hidden once it passes.
     */
    LinearLayout newEmailErrorLayout;
    LinearLayout confirmEmailErrorLayout;
    LinearLayout passwordErrorLayout;

    /**
     * Text watcher for input fields. Used to show/hide the field clear icons based on whether
     * the field has a value, and activates/deactivates the save button.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs on every edit of any of the three fields, since the same watcher is attached to
            // each.
            updateClearIcons();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // nothing
        }
    };

    private void updateClearIcons() {
        // set visibility of the field clear icons. visible is any text has been entered.
        boolean newEmailFilled = newEmailField.length() > 0;
        boolean confirmEmailFilled = confirmEmailField.length() > 0;
        boolean passwordFilled = passwordField.length() > 0;

        clearNewEmailIcon.setVisibility(newEmailFilled ? View.VISIBLE : View.GONE);
        clearConfirmEmailIcon.setVisibility(confirmEmailFilled ? View.VISIBLE : View.GONE);
        clearPasswordIcon.setVisibility(passwordFilled ? View.VISIBLE : View.GONE);

        // Save is enabled only when all three fields hold at least one character; the format and
        // match checks wait for the tap.
        boolean fieldsFilled = newEmailFilled && confirmEmailFilled && passwordFilled;
        saveButton.setEnabled(fieldsFilled);
    }

    private void closeScreen() {
        // Leaves for the account management screen; it is called only after the new address is
        // stored locally.
        Navigator.openAccountManagement(this);
    }

    /**
     * Called from the web service callback with the status, the parsed result and the client
     * state, which the success branch expects to be the request that was sent.
     */
    private void handleResponse(Object result, ResultStatus status, Object state, String errorMessage) {

        String responseTypeName = ChangeEmailAddressResponse.class.getName();

        // Hidden before any branch so the spinner does not stay over the message shown next.
        progressDialog.hide();

        switch (status) {
            case OFFLINE: {
                DialogUtils.showMessageDialog(this, "Offline", "Unable to change your email address when offline. Please try again when you have network connectivity.");
                break;
            }
            case SUCCESS: {
                // A result or state of the wrong type throws a ClassCastException here, which the
                // catch reports and turns into a generic error dialog.
                try {
                    ChangeEmailAddressRequest request = (ChangeEmailAddressRequest) state;
                    ChangeEmailAddressResponse response = (ChangeEmailAddressResponse) result;
                    handleChangeResult(request, response);
                } catch (Exception ex) {
                    ErrorReporter.report(new Throwable("Unexpected exception handling webservice response for [" + responseTypeName + "]", ex));
                    DialogUtils.showMessageDialog(this, "Error", "Error changing email address. Please try again later.");
                }
                break;
            }
            case FAILED: {
                try {
                    ErrorReporter.report(new Throwable("Failed response code received for webservice call " + responseTypeName));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                DialogUtils.showToast(AppMain.getInstance(), "Error changing email address. Please try again later.", false);

                // A failed call sends the user to the login screen after the report and toast.
                Navigator.openLogin(this, true);
                break;
            }
        }
    }

    private void handleChangeResult(final ChangeEmailAddressRequest request, final ChangeEmailAddressResponse response) {
        // A refusal keeps the user on this screen with the fields intact; a null reason falls back
        // to a generic message, and dismissing the dialog does nothing more.
        if (!response.success)
        {
            DialogUtils.showDismissDialog(this, "Email Not Updated", response.failureReason == null ?
                            "Unable to change your email address at this time" : response.failureReason,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    });
            return;
        }

        //update the email address on the local database
        try {
            // Runs only after the server accepted the change, so the local copy follows the
            // server; null is passed for the method's other two arguments.
            CardUpdater.RplAccountDb.updateAccount(request.newEmailAddress, null, null);
        } catch (Exception ex) {
            ErrorReporter.report(new Throwable("Unable to update RPLAccount table in db with a new email address [" + (request.newEmailAddress == null ? "" : request.newEmailAddress) + "]. See inner exception for more info.", ex));
            // If the local update throws, the screen stays open and no success message is shown.
            DialogUtils.showToast(this, "An error occurred when updating the email address", false);
            return;
        }

        //inform the user that the email address has been changed.
        DialogUtils.showToast(this, "Your email address has been updated", false);

        //close this screen
        closeScreen();
    }

    //------------------------------------------------------------------------------------------------------
    //Button Click Events
    //------------------------------------------------------------------------------------------------------
    public void onClickClearText_ChangeEmailConfirm(View view) {
        // Clearing the text fires the watcher, which hides this icon and disables save.
        this.confirmEmailField.setText("");
    }

    public void onClickClearText_ChangeEmailNew(View view) {
        this.newEmailField.setText("");
    }

    public void onClickClearText_ChangeEmailPassword(View view) {
        this.passwordField.setText("");
    }

    public void onClickSaveChangeEmail(View view) {
        String newEmail = newEmailField.getText().toString();

        //validate the new email address
        boolean newEmailValid = Pattern.matches("^[\\S]+@([\\w-]+\\.)+[\\w]+$", newEmail);

        newEmailErrorLayout.setVisibility(newEmailValid ? View.GONE : View.VISIBLE);

        //ensure the confirm email address matches (just on client)
        boolean confirmEmailMatches = confirmEmailField.getText().toString().equals(newEmail);
        confirmEmailErrorLayout.setVisibility(confirmEmailMatches ? View.GONE : View.VISIBLE);

        // Both error layouts are updated before this check, so each failing field shows its own
        // message at once; the password is checked only for being non-empty, which the enabled
        // button already ensures.
        if (!newEmailValid || !confirmEmailMatches)
            return;

        String password = passwordField.getText().toString();

        progressDialog.setTitle("Please wait..");
        progressDialog.setMessage("Changing your email address...");
        progressDialog.show();

        //call the webservice
        WebServiceManager.changeEmailAddress("changeEmailAddress", new WebServiceCallback() {
            @Override
            public void onResult(String ep, Object result, ResultStatus status, Object clientState, String errorMessage) {
                handleResponse(result, status, clientState, errorMessage);
            }
        }, newEmail, password);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email_address);

        // find views
        saveButton = findViewById(R.id.btnChangeEmailSave);
        newEmailField = findViewById(R.id.editChangeEmailNew);
        confirmEmailField = findViewById(R.id.editChangeEmailConfirm);
        passwordField = findViewById(R.id.editChangeEmailPassword);
        clearNewEmailIcon = findViewById(R.id.editChangeEmailNew_clearBtn);
        clearConfirmEmailIcon = findViewById(R.id.editChangeEmailConfirm_clearBtn);
        clearPasswordIcon = findViewById(R.id.editChangeEmailPassword_clearBtn);

        passwordField.setOnFocusChangeListener(InputFocusHelper.createMaskingFocusListener());

        // add listener to fields
        newEmailField.addTextChangedListener(textWatcher);
        confirmEmailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        // error layouts
        newEmailErrorLayout = findViewById(R.id.errLLChangeEmailNew);
        confirmEmailErrorLayout = findViewById(R.id.errLLChangeEmailConfirm);
        passwordErrorLayout = findViewById(R.id.errLLChangeEmailPassword);

        // Created last in onCreate, before any save tap can show it.
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onPause() {

        // dismiss the change email dialog
        if (progressDialog != null)
            progressDialog.dismiss();

        super.onPause();
    }
}
