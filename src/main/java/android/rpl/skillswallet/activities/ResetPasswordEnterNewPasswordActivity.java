package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.util.DialogUtils;
import app.cards.util.Navigator;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.InputFocusHelper;
import android.rpl.skillswallet.webservices.ResetPasswordRequest;
import android.rpl.skillswallet.webservices.ResetPasswordResponse;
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

import com.raygun.raygun4android.RaygunClient;

import java.util.regex.Pattern;

import rpl.vircarda.R;

/**
 * Screen where the user enters the PIN they were sent and a new password. Both are submitted with
 * the email address and session id taken from the intent extras.
 */
public class ResetPasswordEnterNewPasswordActivity extends AppCompatActivity {

    String sessionId;
    String emailAddress;

    EditText pinEditText;
    EditText passwordEditText;
    ImageView pinClearImage;
    ImageView passwordClearImage;
    Button submitButton;
    LinearLayout errorPinLayout;
    LinearLayout errorPasswordLayout;

    ProgressDialog progressDialog;

    // update button state when text is entered
    TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // no action
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Runs on every keystroke, so the clear icons and the submit button always match the
            // current field contents.
            updateButtonStates();
        }
        @Override
        public void afterTextChanged(Editable editable)
        {
            // no action
        }
    };

    // enable/disable clear controls and submit control based on current value of user input fields
    private void updateButtonStates()
    {
        // turn on/off clear buttons next to password and PIN input
        pinClearImage.setVisibility(pinEditText.length() > 0 ? View.VISIBLE : View.GONE);
        passwordClearImage.setVisibility(passwordEditText.length() > 0 ? View.VISIBLE : View.GONE);

        // enable reset password submit button only if there is content in all user input fields
        boolean enable = (pinEditText.length() > 0 && passwordEditText.length() > 0);
        submitButton.setEnabled(enable);
    }

    // navigate to login screen
    private void navigateToLogin()
    {
        Navigator.openLogin(this,true);
    }

    // handle response of WebService reset password call
    private void onWebServiceResult(String requestId, Object response, ResultStatus status, Object requestObject, String errorMessage)
    {
        // Has the callback's five-argument shape so it can be passed as a method reference. The
        // request id is dropped.
        handleWebServiceResponse(response, status, requestObject, errorMessage);
    }

    // call-back for AlertDialog on password expiry, navigate to login screen to allow user to login
    private void onPasswordExpired(ResetPasswordResponse response, DialogInterface dialog)
    {
        // After a failure, dismissing the dialog leaves this screen only when the server flagged
        // the password as expired. Otherwise the user stays and can retry.
        if (response.expired)
        {
            navigateToLogin();
        }
    }

    // call-back for AlertDialog on reset completion, navigate to login screen to allow user to login
    private void onResetComplete(DialogInterface dialogInterface)
    {
        navigateToLogin();
    }

    // action response from WebService call to reset password
    private void handleWebServiceResponse(Object response, ResultStatus status, Object requestObject, String errorMessage)
    {
        // name of the webservice response, used in error reports
        String selectedClassName = ResetPasswordResponse.class.getName();

        // remove progress dialog and process the response
        progressDialog.hide();
        // Any status other than these three only hides the progress dialog.
        switch (status)
        {
            case SUCCESS:
                try
                {
                    // A wrong request or response type, or a null response, throws here or in
                    // showResetResult. The catch below turns that into a report and an error
                    // dialog.
                    final ResetPasswordRequest request = (ResetPasswordRequest)requestObject;
                    final ResetPasswordResponse resetPasswordResponse = (ResetPasswordResponse)response;
                    showResetResult(request, resetPasswordResponse);
                    break;
                }
                catch (Exception e)
                {
                    // report handled exception
                    RaygunClient.send(new Throwable("Unexpected exception handling webservice response for [" + selectedClassName + "]"));
                    // display dialogue to user
                    DialogUtils.showMessageDialog(this, "Error", "Error resetting password. Please try again later.");
                    break;
                }
            case FAILED:
                try
                {
                    // report unexpected response code
                    RaygunClient.send(new Throwable("Failed response code received for webservice call " + selectedClassName));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // The application context keeps the toast independent of this activity, which is
                // left for the login screen straight afterwards.
                DialogUtils.showToast(AppMain.getInstance(), "Error resetting password. Please try again later.", false);

                // default for failed requests is to send back to the login screen to try again
                Navigator.openLogin(this,true);
                break;
            case OFFLINE:
                DialogUtils.showMessageDialog(this, "Offline", "Unable to reset your password when offline. Please try again when you have network connectivity.");
                break;
        }
    }

    // display the result of the password reset
    private void showResetResult(ResetPasswordRequest request, ResetPasswordResponse response)
    {
        if (!response.success)
        {
            String failureReason = response.failureReason;
            // if no reason present show default message
            failureReason = (failureReason != null ? failureReason : "Unable to reset your password at this time");
            // display to user and on acknowledgement navigate to login screen if the password has expired
            DialogUtils.showDismissDialog(this, "Password Reset Failed", failureReason, dialog -> onPasswordExpired(response, dialog));
        }
        else
        {
            // display to user and on acknowledgement navigate to login screen
            DialogUtils.showDismissDialog(this, "Reset Complete", "Password reset successful. You will now be redirected to the Login screen", dialog -> onResetComplete(dialog));
        }
    }

    // perform any required clean up when application activity is suspended
    @Override
    protected void onPause()
    {
        // Dismissing here keeps the dialog's window from outliving the activity once it leaves the
        // foreground, for example after navigating to login.
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    public void onClickClearText_PIN(View view)
    {
        pinEditText.setText("");
    }

    public void onClickClearText_Password(View view)
    {
        passwordEditText.setText("");
    }

    public void onClickResetPasswordSubmit(View view)
    {
        final String pin = pinEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        boolean isValid;

        // PIN validation: digits only, at least one digit
        {
            // Must match the whole string: "0042" passes, while "" and "12a" fail.
            String pattern = "^[0-9]{1,}$";
            isValid = Pattern.matches(pattern, pin);
            errorPinLayout.setVisibility((isValid ? View.GONE : View.VISIBLE));
        }

        // Password constraints: at least one digit, one lowercase character, one uppercase character, no whitespace characters, 8-100 characters long
        boolean isPasswordValid;
        {
            // Each lookahead checks the whole input, and (?=\S+$) forbids any whitespace.
            // "Abcdefg1" passes. "abcdefg1" has no uppercase letter and fails, and "Abc def1"
            // contains a space and fails. Length counts UTF-16 chars.
            String pattern = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,100}$";
            isPasswordValid = Pattern.matches(pattern, password);
            // Both fields are validated on every click, so both error layouts can show at once.
            errorPasswordLayout.setVisibility((!isPasswordValid ? View.VISIBLE : View.GONE));
        }

        if (isValid && isPasswordValid)
        {
            progressDialog.setTitle("Please wait..");
            progressDialog.setMessage("Resetting your password...");
            // Shown before the call so it covers the whole wait. The response handler hides it.
            progressDialog.show();

            // Arguments are email, session id, new password, then PIN.
            WebServiceManager.resetPassword(this,"resetPassword", this::onWebServiceResult, emailAddress, sessionId, password, pin);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_enter_new_password);

        final Intent intent = getIntent();

        sessionId = intent.getStringExtra("sessionID");
        emailAddress = intent.getStringExtra("emailAddress");
        // Defaults to true when the extra is absent, so the email instructions are shown. The
        // session id and email are kept even if null.
        boolean usedEmail = intent.getBooleanExtra("emailReset", true);

        final TextView resetPasswordInstructions = findViewById(R.id.reset_password_instructions);

        String instructions = usedEmail
                ? getResources().getString(R.string.reset_password_instructions_email)
                : getResources().getString(R.string.reset_password_instructions_sms);
        resetPasswordInstructions.setText(instructions);

        pinEditText = findViewById(R.id.editResetPasswordPIN);
        passwordEditText = findViewById(R.id.editResetPasswordPassword);
        pinClearImage = findViewById(R.id.editResetPasswordPIN_clearBtn);
        passwordClearImage = findViewById(R.id.editResetPasswordPassword_clearBtn);

        pinEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        passwordEditText.setOnFocusChangeListener(InputFocusHelper.createMaskingFocusListener());
        submitButton = findViewById(R.id.btnResetPasswordSubmit);
        errorPinLayout = findViewById(R.id.errLLPin);
        errorPasswordLayout = findViewById(R.id.errLLPassword);

        // Created once and reused for every submit.
        progressDialog = new ProgressDialog(this);
    }

}
