/*
 * Deletes the user's account after they enter their password and confirm a warning. A TextWatcher
 * enables the delete button once the password field has text. The tap shows a two-button dialog
 * whose OK path runs confirmDelete, then requestDeletion, then the deletion service call. The
 * service result comes back through onDeleteResponse to handleResponse. On success it wipes the
 * local cards, notifications, account and swipes, resets stored preferences, and shows a dialog
 * whose dismissal opens onboarding.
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
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.InputFocusHelper;
import android.rpl.skillswallet.global.PrefKey;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.webservices.DeleteAccountResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import crash.reporting.core.ErrorReporter;
import rpl.vircarda.R;

public class DeleteAccountActivity extends AppCompatActivity {

    /**
     * Shown in requestDeletion, hidden when the response arrives and dismissed in onPause.
     */
    ProgressDialog progressDialog;

    EditText passwordField;
    ImageView clearPasswordIcon;
    Button deleteButton;

    /**
     * Text watcher for input fields. Used to show/hide the field clear icons based on whether
     * the field has a value, and activates/deactivates the delete button.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateClearIcon();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            //nothing
        }
    };

    private void updateClearIcon() {
        //set visibility of the field clear icons. visible is any text has been entered.
        boolean passwordFilled = passwordField.length() > 0;
        clearPasswordIcon.setVisibility(passwordFilled ? View.VISIBLE : View.GONE);

        // Delete is enabled only while the password field holds some text.
        deleteButton.setEnabled(passwordFilled);
    }

    /**
     * The dialog and button index go unused; only the password captured when delete was tapped is
     * sent.
     */
    private void confirmDelete(String password, DialogInterface dialogInterface, int which) {

        requestDeletion(password);
    }

    private void closeAndGoHome(DialogInterface dialogInterface)
    {
        // Runs when the success dialog is dismissed and leaves for onboarding.
        Navigator.openOnBoarding(this);
    }

    /**
     * Adapts the five-value callback to handleResponse, dropping the endpoint name.
     */
    private void onDeleteResponse(String ep, Object result, ResultStatus status, Object clientState, String errorMessage)
    {
        handleResponse(result, status, clientState, errorMessage);
    }

    private void handleResponse(Object result, ResultStatus status, Object state, String errorMessage) {

        String responseTypeName = DeleteAccountResponse.class.getName();

        // Hidden before any branch so the spinner does not stay over the message shown next.
        progressDialog.hide();

        switch (status) {
            case OFFLINE: {
                DialogUtils.showMessageDialog(this, "Offline", "Unable to delete your account when offline. Please try again when you have network connectivity.");
                break;
            }
            case SUCCESS: {
                try {
                    DeleteAccountResponse res = (DeleteAccountResponse) result;

                    // On refusal, an invalid password gets a fixed message and otherwise the
                    // server's failureReason is shown; returning here skips all local cleanup, so
                    // nothing is removed from the device.
                    if (!res.success)
                    {
                        DialogUtils.showOkDialog(this, "Account deletion unsuccessful", res.passwordValid ? res.failureReason : "The password you entered was invalid", "OK");
                        return;
                    }

                    //update local database
                    try {
                        // Each card from the list getCards returns is deleted one at a time, and
                        // the other tables are then cleared whole.
                        for(Card card : CardUpdater.CardDb.getCards(false))
                        {
                            CardUpdater.CardDb.deleteCard(card.CardID);
                        }

                        CardUpdater.NotificationDb.deleteNotifications();
                        CardUpdater.RplAccountDb.deleteAccount();
                        CardUpdater.SwipeDb.deleteSwipes();

                        //reset application info
                        AppPreferences.setAuthorised(false);
                        AppPreferences.setGcmDeviceToken(this, null);
                        AppPreferences.databaseKey = null;
                        AppPreferences.setStringPref("2000-01-01", PrefKey.SchemeInfo);
                        AppPreferences.setStringPref("2000-01-01", PrefKey.Swipes);
                    } catch (Exception ex) {
                        // A failure partway leaves the rest of the wipe undone but is only
                        // reported, and the success dialog below still shows.
                        ErrorReporter.report(new Throwable("Failure whilst deleting local account data. See inner exception for more info.", ex));
                    }

                    //inform the user that all went ok
                    DialogUtils.showDismissDialog(this, "Account deleted", "Your account has been succcessfully deleted. You will need to contact your card issuer if you wish to re-register a card to a new Vircarda account.",
                            // on dismiss clicked
                            (dialogInterface) -> closeAndGoHome(dialogInterface)
                                    );

                } catch (Exception ex) {
                    // Reached if the result is not a DeleteAccountResponse or a later step throws;
                    // a toast replaces the success dialog.
                    ErrorReporter.report(new Throwable("Unexpected exception handling webservice response for [" + responseTypeName + "]"));
                    DialogUtils.showToast(AppMain.getInstance(), "Error deleting account. Please try again later.", false);
                }
                break;
            }
            case FAILED: {
                try {
                    ErrorReporter.report(new Throwable("Failed response code received for webservice call " + responseTypeName));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A failed call only reports and toasts, leaving the user on this screen to retry.
                DialogUtils.showToast(AppMain.getInstance(), "Error deleting account Please try again later.", false);
                break;
            }
        }
    }

    private void requestDeletion(String password)
    {
        progressDialog.setTitle("Please wait..");
        progressDialog.setMessage("Deleting your account...");
        progressDialog.show();

        // The first argument names the endpoint, and the lambda forwards all five callback values.
        WebServiceManager.deleteAccount("deleteAccount", (ep, result, status, clientState, errorMessage) ->
        {
            onDeleteResponse(ep, result, status, clientState, errorMessage);
        }, password);
    }

    //------------------------------------------------------------------------------------------------------
    //Button Click Events
    //------------------------------------------------------------------------------------------------------
    public void onClickClearText_ChangeEmailPassword(View view) {
        this.passwordField.setText("");
    }

    public void onClickDeleteAccount(View view) {
        // Read when delete is tapped, so edits made while the warning is open are not sent.
        String password = passwordField.getText().toString();

        DialogUtils.showTwoButtonDialog(this,
                "Warning",
                "Are you sure you wish to delete your account? This process cannot be undone.",
                "OK",
                (dialogInterface, i) -> confirmDelete(password, dialogInterface, i),
                "Cancel",
                (dialogInterface, i) -> dialogInterface.dismiss());
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        deleteButton = findViewById(R.id.btnDeleteAccount);
        passwordField = findViewById(R.id.editPassword);
        clearPasswordIcon = findViewById(R.id.editPassword_clearBtn);

        passwordField.setOnFocusChangeListener(InputFocusHelper.createMaskingFocusListener());
        passwordField.addTextChangedListener(textWatcher);

        // Created last in onCreate, before any confirmed delete can show it.
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onPause() {

        // dismiss the dialog
        if (progressDialog != null)
            progressDialog.dismiss();

        super.onPause();
    }
}
