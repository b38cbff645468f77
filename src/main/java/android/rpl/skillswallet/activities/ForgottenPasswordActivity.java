package android.rpl.skillswallet.activities;

import app.cards.util.DialogUtils;
import app.cards.util.IdGenerator;
import app.cards.util.Navigator;
import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;

import crash.reporting.core.ErrorReporter;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.webservices.ResetPasswordInitialiseRequest;
import android.rpl.skillswallet.webservices.ResetPasswordInitialiseResponse;
import android.rpl.skillswallet.webservices.ResetPasswordSendPINRequest;
import android.rpl.skillswallet.webservices.ResetPasswordSendPINResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rpl.vircarda.R;

/**
 * Manages the entry of the user's email address and then submission of that address to get a
 * password reset properly sent on the back end.
 */
public class ForgottenPasswordActivity extends AppCompatActivity
{
    Button sendButton;

    EditText emailField;

    ImageView clearEmailButton;

    LinearLayout emailErrorLayout;

    boolean showUpNavigation;

    ProgressDialog progressDialog;

    /**
     * Sets the state for the controls on the UI (e.g. it hides the clear email button if the
     * user has not specified an email address, and disables the button to confirm the password
     * reset in the same case).
     */
    TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            clearEmailButton.setVisibility(emailField.length()> 0 ? View.VISIBLE : View.GONE);
            // This runs only for changes made after onCreate attaches the watcher. The prefilled
            // saved email does not pass through here, so the initial button states come from the
            // layout.
            sendButton.setEnabled(emailField.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Returns the saved email address of the logged in user.
     * @return Previously saved email address, or an empty string if no user is logged in.
     */
    private String getSavedEmail() {
        if (!IdGenerator.isLoggedIn()) {
            // An empty string leaves the field blank for logged-out users.
            return "";
        }
        // The account is read only when logged in, and it is expected to exist then.
        return CardUpdater.RplAccountDb.getAccount().EmailAddress;
    }

    public void onClickClearText_Email(View v) {
        // Clearing the field goes through the watcher, which hides this button and disables send.
        emailField.setText("");
    }

    public void onClickForgottenUsername(View v) {
        // The up-navigation choice read in onCreate is passed on to the next screen.
        Navigator.openForgottenUserName(this, showUpNavigation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set layout
        setContentView(R.layout.activity_forgotten_password);

        // Get all controls so we can interact with them later
        sendButton = findViewById(R.id.btnForgottenPasswordSend);
        emailField = findViewById(R.id.editForgottenPasswordEmail);
        clearEmailButton = findViewById(R.id.editForgottenPasswordEmail_clearBtn);
        emailErrorLayout = findViewById(R.id.errForgottenEmail);

        // Replace text if available
        emailField.setText(getSavedEmail());
        // Set up validation events for email textbox
        emailField.addTextChangedListener(emailWatcher);

        // If the user isn't logged in, then we can allow them to recover their username
        if (!IdGenerator.isLoggedIn()) {
            TextView userName = findViewById(R.id.forgotten_username_link);
            userName.setPaintFlags(userName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The username link is shown only when logged out. Otherwise the layout's own
            // visibility stands.
            userName.setVisibility(View.VISIBLE);
        }

        TextView loginFAQs = findViewById(R.id.login_forgotten_email_faq);
        loginFAQs.setPaintFlags(loginFAQs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Make up to progress dialog which we can display and hide during webservice accesses
        progressDialog = new ProgressDialog(this);

        // Up navigation handling, as requested by the caller
        showUpNavigation = getIntent().getBooleanExtra("EXTRA_SHOW_UP_NAVIGATION", true);
        // The EXTRA_SHOW_UP_NAVIGATION extra defaults to true when the caller gives none.
        getSupportActionBar().setDisplayHomeAsUpEnabled(showUpNavigation);
    }

    @Override
    protected void onPause() {
        // The handlers only hide this single dialog so onSendClick can reuse it. Leaving the
        // screen dismisses it.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPause();
    }

    /**
     * Handles the result of calling the webservice to initialise a password reset. This could be
     * a successful result with a mobile phone number provided to send the PIN to, or a send of
     * the PIN to the registered email address. If no mobile phone numbers are provided then
     * this function will send this request and then action the response accordingly.
     * @param initialiseRequest Current password reset request.
     * @param passwordResetResponse Result of the resetPasswordInitialise webservice call.
     */
    private void handleInitialiseSuccess(ResetPasswordInitialiseRequest initialiseRequest, ResetPasswordInitialiseResponse passwordResetResponse) {
        if (!passwordResetResponse.success) {
            // On a failed response we display the message provided by the server, and otherwise
            // an unexpected error occurred message
            String reason = passwordResetResponse.failureReason == null ? "Unable to reset your password at this time" : passwordResetResponse.failureReason;
            // A null reason gives the default text. An empty reason from the server is shown as
            // given.
            DialogUtils.showMessageDialog(this,"Password Reset Failed",reason);
            return;
        }

        // A null or empty list means no mobile numbers are available, so the PIN goes straight to
        // the email path with no selection screen.
        if (passwordResetResponse.mobileNumbers == null || passwordResetResponse.mobileNumbers.size() == 0) {
            // Don't get user to specify a number as only the email address is available, so send the PIN request
            sendPinRequest(initialiseRequest);
        }
        else {
            // User can select to send PIN to any listed mobile phone
            Navigator.openResetPasswordSelectMobile(this, false, initialiseRequest.emailAddress, initialiseRequest.sessionID, passwordResetResponse);
        }
    }

    /**
     * Processes the result of calling the resetPasswordInitialise webservice.
     * @param resultObject Contains the object that was mapped from the JSON response, if mapping
     *                     was successful.
     * @param status Result of the webservice call.
     * @param requestObject Contains the request Object that was sent to the webservice.
     * @param errorMessage Contains the error message of a failed webservice call, if any.
     */
    private void handleInitialiseResponse(final Object resultObject, final ResultStatus status, Object requestObject, String errorMessage) {
        String methodName = ResetPasswordInitialiseResponse.class.getName();
        // The dialog is hidden rather than dismissed, because onSendClick shows the same instance
        // again.
        progressDialog.hide();
        // Statuses without a case, such as UNAUTHORISED, only hide the dialog.
        switch (status) {
            case OFFLINE:
                DialogUtils.showMessageDialog(this,"Offline","Unable to request a password reset when offline. Please try again when you have network connectivity.");
                break;
            case SUCCESS:
                try
                {
                    // A result or request of an unexpected type throws a ClassCastException, which
                    // is caught and reported below.
                    handleInitialiseSuccess((ResetPasswordInitialiseRequest)requestObject,(ResetPasswordInitialiseResponse)resultObject);
                }
                catch (Exception ex) {
                    ErrorReporter.trackError(new Throwable("Unexpected exception handling webservice response for [" + methodName + "]"));
                    DialogUtils.showMessageDialog(this,"Error","Error resetting password. Please try again later.");
                }
                break;
            case FAILED:
                try
                {
                    ErrorReporter.trackError(new Throwable("Failed response code received for webservice call " + methodName));
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                DialogUtils.showToast(AppMain.getInstance(),"Error resetting password. Please try again later.",false);
                // A failed call leaves this screen for the dashboard, while a failed response body
                // stays on it.
                Navigator.openDashboard(this);
                break;
        }
    }

    /**
     * Processes the result of calling the resetPasswordSendPin webservice.
     * @param resultObject Contains the object that was mapped from the JSON response, if mapping
     *                     was successful.
     * @param status Result of the webservice call.
     * @param requestObject Contains the request Object that was sent to the webservice.
     * @param errorMessage Contains the error message of a failed webservice call, if any.
     */
    private void handlePinSendResponse(final Object resultObject, final ResultStatus status, Object requestObject, String errorMessage) {
        String methodName = ResetPasswordSendPINResponse.class.getName();
        // The dialog is hidden here for reuse, as in handleInitialiseResponse.
        progressDialog.hide();
        switch (status) {
            case OFFLINE:
                DialogUtils.showMessageDialog(this,"Offline","Unable to request a password reset when offline. Please try again when you have network connectivity.");
                break;
            case SUCCESS:
                try
                {
                    handlePinSendSuccess((ResetPasswordSendPINRequest)requestObject, (ResetPasswordSendPINResponse) resultObject);
                }
                catch (Exception ex) {
                    ErrorReporter.trackError(new Throwable("Unexpected exception handling webservice response for [" + methodName + "]"));
                    DialogUtils.showMessageDialog(this,"Error","Error resetting password. Please try again later.");
                }
                break;
            case FAILED:
                try
                {
                    ErrorReporter.trackError(new Throwable("Failed response code received for webservice call " + methodName));
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                DialogUtils.showToast(AppMain.getInstance(),"Error resetting password. Please try again later.",false);
                Navigator.openDashboard(this);
                break;
        }
    }

    /**
     * Handles the result of calling the webservice to send the PIN to a user. If a successful
     * response is received, the next stage in the password reset is launched otherwise a dialog
     * is used to display the response to the user.
     * @param pinSendRequest Current password reset PIN send request.
     * @param passwordResetResponse Result of the resetPasswordSendPIN webservice call.
     */
    private void handlePinSendSuccess(ResetPasswordSendPINRequest pinSendRequest, ResetPasswordSendPINResponse passwordResetResponse) {
        if (!passwordResetResponse.success) {
            // On a failed response we display the message provided by the server, and otherwise
            // an unexpected error occurred message
            String reason = passwordResetResponse.failureReason == null ? "Unable to reset your password at this time" : passwordResetResponse.failureReason;
            DialogUtils.showMessageDialog(this,"Password Reset Failed",reason);
            return;
        }

        // The email and session ID from the PIN request carry the reset into the new-password
        // step.
        Navigator.openResetPasswordNewPassword(this,false,true,pinSendRequest.emailAddress,pinSendRequest.sessionID);
    }

    /**
     * Creates and sends a password reset PIN send request and then handles the response to that
     * request using the handlePinSendResponse function.
     * @param initialiseRequest Current password reset request.
     */
    private void sendPinRequest(ResetPasswordInitialiseRequest initialiseRequest) {
        // No progress dialog shows while this request is pending, because handleInitialiseResponse
        // hid it before getting here.
        WebServiceManager.resetPasswordSendPIN(this, "resetPasswordSendPIN", (methodName, result, status, request, message) -> {
            onPinSendCallback(methodName, result, status, request, message); }, initialiseRequest.emailAddress, initialiseRequest.sessionID,null);
    }

    private void onInitialiseCallback(String methodName, Object result, final ResultStatus resultStatus, Object request, String message) {
        handleInitialiseResponse(result, resultStatus, request, message);
    }

    private void onPinSendCallback(String methodName, Object result, final ResultStatus resultStatus, Object request, String message) {
        handlePinSendResponse(result, resultStatus, request, message);
    }

    /**
     * Handles the display of the FAQs for login and reset password etc
     */
    public void onLoginFAQs(View v) {
        Navigator.openUrl(this,"https://www.cardwallet.example/faq");
    }

    public void onSendClick(View v) {

        String email = emailField.getText().toString();

        Pattern p = Pattern.compile("^[\\S]+@([\\w-]+\\.)+[\\w]+$");
        Matcher m = p.matcher(email);

        // The input is not trimmed, so a leading or trailing space makes the address invalid.
        boolean invalidEmail = !m.matches();

        // The error is hidden again as soon as a valid address is submitted.
        emailErrorLayout.setVisibility(invalidEmail ? View.VISIBLE : View.GONE);

        if (invalidEmail) {
            return;
        }

        // Initialise the password reset process
        progressDialog.setTitle("Please wait..");
        progressDialog.setMessage("Requesting password reset...");
        // This is the dialog created in onCreate, and the response handlers hide it.
        progressDialog.show();

        // The request object returned to the callback is cast to ResetPasswordInitialiseRequest in
        // handleInitialiseResponse.
        WebServiceManager.resetPasswordInitialise(this, "resetPasswordInitialise", (methodName, result, status, request, message) -> {
            onInitialiseCallback(methodName, result, status, request, message); },email);
    }
}
