package android.rpl.skillswallet.activities;

import app.cards.util.DialogUtils;
import app.cards.util.Navigator;
import app.webservice.ResultStatus;
import app.webservice.WebServiceCallback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.webservices.ResetPasswordContactType;
import android.rpl.skillswallet.webservices.ResetPasswordInitialiseResponse;
import android.rpl.skillswallet.webservices.ResetPasswordSendPINRequest;
import android.rpl.skillswallet.webservices.ResetPasswordSendPINResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.raygun.raygun4android.RaygunClient;

import java.util.ArrayList;

import rpl.vircarda.R;

/**
 * Lets the user choose whether the password reset PIN is sent by email or by SMS to one of
 * their mobile numbers.
 */
public class ResetPasswordSelectMobileNumberActivity extends AppCompatActivity
{

    String sessionId;
    String emailAddress;
    Button sendPinButton;
    RadioGroup mobileNumberGroup;

    ProgressDialog progressDialog;

    // on acknowledgement of error navigate to login screen
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            navigateToLogin();
        }
    };

    /**
     * ex may be null. Dismissing the dialog goes to login through dismissListener.
     */
    private void showError(String details, Exception ex)
    {
        RaygunClient.send(new Throwable(details, ex));
        DialogUtils.showDismissDialog(this,"Error", "Unable to perform a password reset at this time. " +
                        "This problem has been reported already.\n" +
                        "\n" +
                        "Please try again a bit later.",
                dismissListener);
    }

    /**
     * The email option is always added first, followed by one SMS option per contact in list
     * order. Only SMS options carry a tag (the numberID), so selecting email sends a null id. An
     * empty list leaves only the email option.
     */
    private void populateMobileNumbers(String emailAddress, ArrayList<ResetPasswordContactType> contacts)
    {
        mobileNumberGroup = findViewById(R.id.radio_mobile_numbers);
        mobileNumberGroup.setOnCheckedChangeListener(this::onMobileNumberChecked);

        RadioButton emailOption = new RadioButton(this);
        String emailMsg = "email to " + emailAddress;
        emailOption.setText(emailMsg);
        emailOption.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16);
        mobileNumberGroup.addView(emailOption);

        for (ResetPasswordContactType value: contacts)
        {
            RadioButton option = new RadioButton(this);
            String msg = "SMS to " + value.numberDisplay;
            option.setText(msg);
            option.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16);
            option.setTag(value.numberID);
            mobileNumberGroup.addView(option);
        }
    }

    // mobile number selected, enable the 'SEND PIN' button
    private void onMobileNumberChecked(RadioGroup radioGroup, int selected)
    {
        // Any selection enables sending, and nothing here disables it again.
        sendPinButton.setEnabled(true);
    }

    // navigate to login screen
    private void navigateToLogin()
    {
        Navigator.openLogin(this,true);
    }

    // action response from WebService call to reset password
    private void handleSendPinResponse(Object response, ResultStatus status, Object requestObject, String errorMessage)
    {
        // name of the webservice response, used in error reports
        String selectedClassName = ResetPasswordSendPINResponse.class.getName();

        // remove progress dialog and process the response
        progressDialog.hide();
        // Any status other than these three only hides the progress dialog.
        switch (status)
        {
            case SUCCESS:
                try
                {
                    // A wrong type or a null response throws and is reported by the catch below.
                    final ResetPasswordSendPINRequest request = (ResetPasswordSendPINRequest)requestObject;
                    final ResetPasswordSendPINResponse resetPasswordResponse = (ResetPasswordSendPINResponse)response;
                    onSendPinSuccess(request, resetPasswordResponse);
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

                DialogUtils.showToast(AppMain.getInstance(), "Error resetting password. Please try again later.", false);

                Navigator.openDashboard(this);
                break;
            case OFFLINE:
                DialogUtils.showMessageDialog(this, "Offline", "Unable to request a password reset when offline. Please try again when you have network connectivity.");
                break;
        }
    }

    // PIN has successfully been sent, now navigate to 'enter new password' screen where PIN will be validated and new
    // password entered by user
    private void onSendPinSuccess(ResetPasswordSendPINRequest request, ResetPasswordSendPINResponse response)
    {
        // process response
        if (!response.success)
        {
            String failureReason = response.failureReason;
            // if no reason present then show default message
            failureReason = (failureReason != null ? failureReason : "Unable to reset your password at this time");
            // display dialog to user and on acknowledgement return to login screen
            DialogUtils.showDismissDialog(this, "Password Reset Failed", failureReason, dismissListener);
        }
        else
        {
            // proceed to 'enter new password' screen
            // param wasUsedEmail is true if the 'Email to ...' option is selected (the only option without a numberID tag)
            boolean wasUsedEmail = (mobileNumberGroup.findViewById(mobileNumberGroup.getCheckedRadioButtonId()).getTag() == null);
            Navigator.openResetPasswordNewPassword(this,false, wasUsedEmail, emailAddress, sessionId);
        }
    }

    // initiate sending of new password via PIN or via email
    private void requestPasswordReset(String mobileNumberHashId)
    {
        progressDialog.setTitle("Please wait..");
        progressDialog.setMessage("Requesting password reset...");
        progressDialog.show();

        // The request id is dropped; the error message is passed on as the last argument.
        WebServiceManager.resetPasswordSendPIN(this,"resetPasswordSendPIN", new WebServiceCallback()
        {
            @Override
            public void onResult(String requestId, Object response, ResultStatus status, Object requestObject, String errorMessage) {
                handleSendPinResponse(response, status, requestObject, errorMessage);
            }
        }, emailAddress, sessionId, mobileNumberHashId);
    }

    public void onClickSendPINSubmit(View view)
    {
        // read mobile and send password reset PIN
        final int selectedMobileNumberId = mobileNumberGroup.getCheckedRadioButtonId();
        // Precondition: a radio button is checked. getCheckedRadioButtonId returns -1 otherwise,
        // no view would be found, and getTag would throw.
        final View mobileNumber = mobileNumberGroup.findViewById(selectedMobileNumberId);
        final String numberId = (String)mobileNumber.getTag();

        requestPasswordReset(numberId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_select_mobile_number);

        // Created before the intent checks so it exists whichever early return is taken.
        progressDialog = new ProgressDialog(this);

        final Intent intent = getIntent();

        sessionId = intent.getStringExtra("sessionID");
        emailAddress = intent.getStringExtra("emailAddress");
        // check emailAddress value was passed in intent extra
        if (emailAddress == null)
        {
            // Each early return leaves sendPinButton and mobileNumberGroup unset. The error dialog
            // then leads to login, so they are never used.
            showError("ResetPasswordSelectMobileNumberActivity could not be loaded. Extra intent value [emailAddress] is blank.",null);
            return;
        }

        sessionId = intent.getStringExtra("sessionID");
        // check sessionID value was passed in intent extra
        if (sessionId == null)
        {
            showError("ResetPasswordSelectMobileNumberActivity could not be loaded. Extra intent value [sessionID] is blank.",null);
            return;
        }

        // check ResetPasswordInitialiseResponse was passed in intent extra
        String json = intent.getStringExtra("EXTRA_PASSWORD_RESET_INITIALISE_RESPONSE_JSON");
        ResetPasswordInitialiseResponse initialiseResponse = new Gson().fromJson(json,ResetPasswordInitialiseResponse.class);
        // Both the response and its mobileNumbers list must be non-null. An empty list still
        // passes.
        if (initialiseResponse == null || initialiseResponse.mobileNumbers == null)
        {
            showError("ResetPasswordSelectMobileNumberActivity could not be loaded. Extra intent value " +
                    (initialiseResponse == null ? "[ResetPasswordInitialiseResponse]" : "[ResetPasswordInitialiseResponse.mobileNumbers]") +
                    " is null.", null);
            return;
        }

        // Must be assigned before any option can be checked, because onMobileNumberChecked uses
        // it.
        sendPinButton = findViewById(R.id.btnPasswordResetSendPINSubmit);

        populateMobileNumbers(emailAddress, initialiseResponse.mobileNumbers);
    }

    // perform any required clean up when activity is suspended
    @Override
    protected void onPause()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        super.onPause();
    }
}
