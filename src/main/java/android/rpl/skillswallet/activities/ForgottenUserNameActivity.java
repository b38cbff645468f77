/*
 * Lets a user ask for an SMS reminder of their account email address by entering an international
 * prefix and a mobile number. One text watcher keeps the clear buttons and the submit button's
 * enabled state in step with the two fields. On submit, the digits are checked, a shared progress
 * dialog is shown and WebServiceManager is called. Its callback goes through
 * handleWebServiceResult, then handleResponseStatus, then handleSuccessResponse, and the branches
 * there hide the dialog before showing a message. onPause dismisses the dialog.
 */
package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.util.DialogUtils;
import app.cards.util.Navigator;
import crash.reporting.core.ErrorReporter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.webservices.ForgottenUsernameRequest;
import android.rpl.skillswallet.webservices.ForgottenUsernameResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import rpl.vircarda.R;

public class ForgottenUserNameActivity extends AppCompatActivity {

    Button submitButton;

    /**
     * Built once in onCreate and reused for every submit. It is shown before each request and
     * hidden by the response handlers.
     */
    ProgressDialog progressDialog;

    EditText mobileNumberInput;
    EditText countryCodeInput;
    ImageView mobileNumberClearButton;
    ImageView countryCodeClearButton;

    /**
     * One error row serves both validation failures. Its text is swapped to name the field that
     * failed.
     */
    LinearLayout mobileNumberErrorLayout;
    TextView mobileNumberErrorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_user_name);

        // Created here, before any request can be sent, so the callbacks can call hide on it
        // without checking for null.
        progressDialog = new ProgressDialog(ForgottenUserNameActivity.this);

        submitButton = findViewById(R.id.btnFunSubmit);

        countryCodeInput = findViewById(R.id.editFunMobileCountryCode);
        // The same watcher is attached to both fields, so an edit in either one re-evaluates both
        // clear buttons and the submit button.
        countryCodeInput.addTextChangedListener(textWatcher);
        mobileNumberInput = findViewById(R.id.editFunMobileNumber);
        mobileNumberInput.addTextChangedListener(textWatcher);
        countryCodeClearButton = findViewById(R.id.editFunMobileCountryCode_clearBtn);
        mobileNumberClearButton = findViewById(R.id.editFunMobileNumber_clearBtn);

        mobileNumberErrorLayout = findViewById(R.id.llFunMobileNumberErr);
        mobileNumberErrorText = findViewById(R.id.tvFunMobileNumberErr);

        TextView faq = findViewById(R.id.login_forgotten_username_faq);
        faq.setPaintFlags(faq.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Defaults to true when the launching intent does not carry this extra.
        boolean showUp = getIntent().getBooleanExtra("EXTRA_SHOW_UP_NAVIGATION", true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
    }

    /**
     * Only onTextChanged does any work. It re-runs updateInputState on every keystroke, paste or
     * programmatic setText.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateInputState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Example: a prefix of "44" with an empty mobile field shows the prefix clear button, hides
     * the mobile one and disables submit. Only text in both fields enables submit.
     */
    private void updateInputState(){
        boolean countryCodeHasText = countryCodeInput.length() > 0;
        countryCodeClearButton.setVisibility(countryCodeHasText ? View.VISIBLE : View.GONE);

        boolean mobileNumberHasText = mobileNumberInput.length() > 0;
        mobileNumberClearButton.setVisibility(mobileNumberHasText ? View.VISIBLE : View.GONE);

        boolean canSubmit = countryCodeInput.length() > 0 && mobileNumberInput.length() > 0;
        submitButton.setEnabled(canSubmit);
    }

    /**
     * Drops requestId and errorMessage and forwards the rest unchanged.
     */
    private void handleWebServiceResult(String requestId, Object response, ResultStatus status, Object request, String errorMessage) {
        handleResponseStatus(response, status, request, errorMessage);
    }

    /**
     * Opens this screen again through Navigator, then dismisses the dialog that was just closed.
     */
    private void onEmailDialogClosed(DialogInterface dialog) {
        Navigator.openForgottenUserName(ForgottenUserNameActivity.this, true);
        dialog.dismiss();
    }

    /**
     * OFFLINE and FAILED hide the progress dialog before telling the user. SUCCESS leaves hiding
     * to handleSuccessResponse, and a bad cast or missing response there lands in the catch, which
     * hides it and reports.
     */
    private void handleResponseStatus(Object response, ResultStatus status, Object request, String errorMessage) {
        // Used only to label the error reports below.
        String responseClassName = ForgottenUsernameResponse.class.getName();
        // Only these three statuses are handled. Any other status takes no branch.
        switch (status) {
            case OFFLINE:
                progressDialog.hide();
                DialogUtils.showMessageDialog(ForgottenUserNameActivity.this, "Offline",
                        "It was not possible to request a username reminder because your device is offline. Please try again later.");
                break;
            case SUCCESS:
                try {
                    // Both casts throw ClassCastException if the callback delivers other types,
                    // and the catch below handles it.
                    ForgottenUsernameRequest forgottenUsernameRequest = (ForgottenUsernameRequest) request;
                    ForgottenUsernameResponse forgottenUsernameResponse = (ForgottenUsernameResponse) response;

                    handleSuccessResponse(forgottenUsernameRequest, forgottenUsernameResponse);
                } catch (Exception ex) {
                    progressDialog.hide();
                    ErrorReporter.reportException(new Throwable("Unexpected exception handling webservice response for [" + responseClassName + "]"));
                    DialogUtils.showMessageDialog(ForgottenUserNameActivity.this, "Error",
                            "There was a problem with the server. This has been automatically notified. Please try again later.");
                }
                break;
            case FAILED:
                try {
                    // Reporting is wrapped so that a failure inside it still lets the dialog hide
                    // and the toast appear.
                    ErrorReporter.reportException(new Throwable("Failed response code received for webservice call " + responseClassName));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                progressDialog.hide();
                DialogUtils.showToast(AppMain.getInstance(), "It was not possible to request a username reminder at this time. Please try again later.", false);
                break;
        }
    }

    private void handleSuccessResponse(ForgottenUsernameRequest request, ForgottenUsernameResponse response) {
        // The server answered but set success to false. The dialog is hidden, the user is told,
        // and the case is reported, then the method returns before the confirmation dialog.
        if (!response.success){
            progressDialog.hide();
            DialogUtils.showToast(AppMain.getInstance(), "It was not possible to request a username reminder at this time - server unavailable. Please try again later.", false);
            ErrorReporter.reportException(new Throwable("Server returned success = false for a forgottenUsername call."));
            return;
        }

        progressDialog.hide();
        // The confirmation does not depend on whether the number is registered. Closing it routes
        // to onEmailDialogClosed.
        DialogUtils.showDismissDialog(ForgottenUserNameActivity.this, "Forgotten Email Address",
                "If your recovery number has been registered,\u00A0you will receive an SMS shortly containing the email address you used to create your Cardly account.",
                (DialogInterface dialog) -> {
                    onEmailDialogClosed(dialog);
                });
    }

    /**
     * setText("") fires the watcher, which hides this clear button and disables submit.
     */
    public void onClickClearTextFunCountryCode(View v){
        countryCodeInput.setText("");
    }

    public void onClickClearTextFunMobileNumber(View v){
        mobileNumberInput.setText("");
    }

    public void onFUNFAQs(View v){
        Navigator.openUrl(ForgottenUserNameActivity.this, "https://www.cardly.example/faq");
    }

    /**
     * Reads both fields as raw strings and passes them to the web service exactly as typed.
     */
    public void onFunClick(View v){
        String prefix = countryCodeInput.getText().toString();
        String mobileNumber = mobileNumberInput.getText().toString();

        if (TextUtils.isEmpty(prefix) && TextUtils.isEmpty(mobileNumber)){
            progressDialog.setTitle("Please wait..");
            progressDialog.setMessage("Requesting username reminder...");
            progressDialog.show();

            WebServiceManager.forgottenUsername(ForgottenUserNameActivity.this, "forgottenUsername", (requestId, response, status, request, errorMessage) -> {
                handleWebServiceResult(requestId, response, status, request, errorMessage);
            }, prefix, mobileNumber);

        }else{
            //Only connect to server if the numbers are valid...
            if (!Pattern.matches("^\\d{1,4}$", prefix)){
                mobileNumberErrorText.setText("Please enter a valid international prefix");
                mobileNumberErrorLayout.setVisibility(View.VISIBLE);
                return;
            }

            // Example: prefix "61" passes the 1 to 4 digit check, while "+61" fails because '+' is
            // not a digit. The mobile number "0412345" has 7 digits and fails the 8 to 14 range;
            // "0412345678" passes.
            if (!Pattern.matches("^\\d{8,14}$", mobileNumber)){
                mobileNumberErrorText.setText("Please enter a valid mobile number");
                mobileNumberErrorLayout.setVisibility(View.VISIBLE);
                return;
            }

            // The error row is hidden only once both checks pass, so a message from an earlier
            // failed attempt stays up until the input is valid.
            mobileNumberErrorLayout.setVisibility(View.GONE);
            progressDialog.setTitle("Please wait..");
            progressDialog.setMessage("Requesting username reminder...");
            progressDialog.show();

            // The request id "forgottenUsername" and the lambda are passed along with the two
            // strings, and the result comes back through handleWebServiceResult.
            WebServiceManager.forgottenUsername(ForgottenUserNameActivity.this, "forgottenUsername", (requestId, response, status, request, errorMessage) -> {
                handleWebServiceResult(requestId, response, status, request, errorMessage);
            }, prefix, mobileNumber);
        }
    }

    @Override
    protected void onPause() {
        // Dismissing here stops the dialog from outliving the visible activity. A response that
        // arrives later still calls hide on the dismissed dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }
}
