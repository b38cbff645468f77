/*
 * Lets the user enter a scheme registration number and PIN, checks them with the server, and
 * routes to the next screen. onCreate sends the user to onboarding when IdGenerator is not ready;
 * otherwise it binds the views and reads any deep link. A deep link either opens card adding for a
 * scheme already stored locally or pre-fills both fields. onClickVerify checks the local store and
 * the number's format, shows a blocking progress dialog and calls the web service; the callback
 * closes that dialog and branches first on transport status, then on the server's verdict. The
 * progress dialog field is shared by verify, the response handler and onPause.
 */
package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.util.DialogUtils;
import app.cards.util.Navigator;
import app.cards.util.SchemeHelper;
import app.cards.util.IdGenerator;
import app.storage.facade.CardUpdater;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.webservices.VerifySchemeMemberRequest;
import android.rpl.skillswallet.webservices.VerifySchemeMemberResponse;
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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import crash.reporting.core.ErrorReporter;

import rpl.vircarda.R;

import timber.log.Timber;

public class SchemeVerificationActivity extends AppCompatActivity {

    TextView regCodeView;
    ImageView regCodeClearIcon;
    EditText pinEditText;
    Button nextButton;
    LinearLayout regNumberErrorLayout;

    private String logTag = "SchemeVerify";
    private ProgressDialog progressDialog;
    /**
     * Set only when a deep link pre-filled the fields, which makes onCreate hide the Up button.
     */
    private boolean deepLinkPending = false;
    /**
     * Shared by both input fields. onTextChanged ignores its arguments and re-reads both views, so
     * typing in either field re-evaluates the button. The clear icon always tracks the
     * registration field.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            regCodeClearIcon.setVisibility(regCodeView.length() > 0 ? View.VISIBLE : View.GONE);
            // Next is enabled only while both fields are non-empty, for example "AB1-23" plus any
            // PIN.
            boolean isReady = regCodeView.length() > 0 && pinEditText.getText().length() > 0;
            nextButton.setEnabled(isReady);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_verification);
        Timber.tag(logTag).d("onCreate...");
        // Returning here skips every view lookup and the intent handling, so the view fields stay
        // null on this path.
        if(!IdGenerator.isReady()){
            Navigator.openOnBoarding(this);
            return;
        }

        regCodeView = findViewById(R.id.txtVerificationRegCode);
        regCodeView.addTextChangedListener(textWatcher);
        regNumberErrorLayout = findViewById(R.id.errRegNumber);
        nextButton = findViewById(R.id.btnNextVerify);
        regCodeClearIcon = findViewById(R.id.txtVerificationRegistrationCode_clearBtn);
        pinEditText = findViewById(R.id.editPIN);
        pinEditText.addTextChangedListener(textWatcher);

        // Runs after the lookups because handleIntent writes into regCodeView and pinEditText.
        handleIntent(getIntent());

        if(deepLinkPending){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    private void handleIntent(Intent appIntent) {

        // Only intents with an action are read as deep links. A plain launch leaves both fields
        // empty.
        if(!TextUtils.isEmpty(appIntent.getAction())){

            // Any failure, such as an intent with an action but no data URI, is caught and
            // printed, leaving the form blank.
            try{
                Uri uri = appIntent.getData();
                String regNumber = SchemeHelper.formatSchemeNumber(uri.getQueryParameter("r"));
                String baseSchemeId = SchemeHelper.getSchemeBaseId(regNumber);

                Scheme foundScheme = CardUpdater.SchemeDb.findSchemeByPrefix(baseSchemeId);
                // A stored scheme skips the form and opens card adding with the flag set to true.
                // This activity is not finished on that path.
                if(foundScheme != null){
                    Navigator.openAddCards(this, foundScheme.globalSchemeID, true);
                }else{
                    regCodeView.setText(regNumber);
                    // The "p" parameter is copied into the PIN field as it comes, without
                    // formatting.
                    String pin = uri.getQueryParameter("p");
                    setPinText(pin);

                    deepLinkPending = true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    private void setPinText(String str){
        pinEditText.setText(str);
    }

    public void onClickClearText_PIN(View v){
        pinEditText.setText("");
    }

    public void onClickClearText_RegCode(View v){
        regCodeView.setText("");
    }

    public void onClickVerify(View v){

        // The number is formatted before both the local lookup and the regex, so both see the same
        // value.
        String regNumber = regCodeView.getText().toString();
        regNumber = SchemeHelper.formatSchemeNumber(regNumber);

        String baseSchemeId = SchemeHelper.getSchemeBaseId(regNumber);
        Scheme exScheme = CardUpdater.SchemeDb.findSchemeByPrefix(baseSchemeId);
        // A scheme already stored locally never reaches the server. YES leads through
        // onConfirmDownload to openSchemeAndFinish, and NO just closes the dialog.
        if (exScheme != null) {
            // scheme is already added, ask for action
            DialogUtils.showTwoButtonDialog(this,
                    "Scheme Already Registered",
                    String.format("You have already registered with %s.\n\nWould you like to download cards for this scheme now?",exScheme.friendlySchemeName),
                    "YES",(dialog, which) -> onConfirmDownload(exScheme, dialog, which),
                    "NO",(dialog,which)-> {dialog.dismiss();});

            return;
        }

        // Requires an uppercase letter, then any uppercase letters or digits, a hyphen and at
        // least one digit. "AB1-23" passes, while "1AB-23" (leading digit) and "AB-" (no trailing
        // digit) show the error row and stop here.
        Boolean regNumberMatches = Pattern.matches("^[A-Z][A-Z0-9]{0,}-[0-9]{1,}$", regNumber);
        regNumberErrorLayout.setVisibility(regNumberMatches ? View.GONE : View.VISIBLE);
        if (!regNumberMatches)
            return;

        Map<String, String> data = new HashMap<>();
        // Only the trimmed PIN goes in the map; the registration number is passed to the service
        // as its own argument.
        data.put("pin", pinEditText.getText().toString().trim());

        // A new non-cancelable dialog is made on each attempt, which blocks a second tap while the
        // request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait..");
        progressDialog.setMessage("Verifying...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The callback forwards all five values to onVerifyResponse, which passes three of them on
        // to handleVerifyResponse.
        WebServiceManager.verifySchemeMember("VerifySchemeMember",
                (requestID, rawResponse, status, originalRequest, errorMessage) -> {
            onVerifyResponse(requestID, rawResponse, status,
                    originalRequest, errorMessage);
        },
                regNumber, data);

    }

    private void onVerifyResponse(final String requestID,
                                  final Object rawResponse,
                                  final ResultStatus status,
                                  final Object originalRequest,
                                  final String errorMessage) {
        // Only the response, status and original request matter here. The request id and error
        // message are ignored.
        handleVerifyResponse(rawResponse, status, originalRequest);
    }

    private void onConfirmDownload(Scheme exScheme, DialogInterface dialog, int which){
        openSchemeAndFinish(exScheme.globalSchemeID);
    }

    private void openSchemeAndFinish(String schemeId){
        // Passes false here, while the deep-link path for a stored scheme passes true.
        Navigator.openAddCards(this, schemeId, false);
        finish();
    }

    private void handleVerifyResponse(Object rawResponse,
                                      ResultStatus status,
                                      Object originalRequest) {

        String className = VerifySchemeMemberResponse.class.getName();
        // Dismissed before the switch so every status branch leaves the dialog closed. The next
        // verify makes a new one.
        progressDialog.dismiss();
        switch (status) {

            case SUCCESS:
                // A response or request of an unexpected type throws here. The report carries only
                // the response class name, and the user gets a retry toast.
                try {
                    VerifySchemeMemberResponse response = (VerifySchemeMemberResponse) rawResponse;
                    VerifySchemeMemberRequest request = (VerifySchemeMemberRequest) originalRequest;

                    handleVerifiedResponse(response, request);

                } catch (Exception e) {
                    String message = "Unexpected exception handling webservice response for [" + className + "]";
                    ErrorReporter.report(new Throwable(message));
                    DialogUtils.showToast(AppMain.getInstance(), "Error processing verification. Please try again later.", false);
                }
                break;

            case OFFLINE:
                    // Offline only shows a toast and reports nothing.
                    DialogUtils.showToast(AppMain.getInstance(), "Offline - unable to verify your details. Try again when network strength improves", false);
                break;

            case UNAUTHORISED:
                // opens the login screen, then also reports the failure below
                Navigator.openLogin(this, true);

            // Any status not named above also lands here.
            default:
                try {
                    ErrorReporter.report(new Throwable("Failed response code received for webservice call " + className));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DialogUtils.showToast(AppMain.getInstance(), "Error processing verification. Please try again later.", false);
                break;
        }

    }
    private void handleVerifiedResponse(VerifySchemeMemberResponse verifySchemeMemberResponse,
                                        VerifySchemeMemberRequest verifySchemeMemberRequest) {
        // A server-side failure ends here. Its failureReason is shown, or a generic retry string
        // when that reason is null or empty.
        if (!verifySchemeMemberResponse.success) {
            String message = verifySchemeMemberResponse.failureReason;
            if(message == null || message.length() <= 0 ){
                message = getString(R.string.server_error_please_retry);
            }
            DialogUtils.showMessageDialog(this, "Verification Check", message);
            return;
        }

        // Either flag leads on to the extra-values screen with the whole response. Only when both
        // are false does the failed-verification fragment appear, showing the scheme's support
        // number.
        if (verifySchemeMemberResponse.areMissingValues || verifySchemeMemberResponse.isVerified) {
            Navigator.openSchemeVerificationExtraValues(this, verifySchemeMemberResponse);
        } else {
            // verification failed fragment
            progressDialog.hide();
            String title = getString(R.string.verification_unsuccessful_title);
            String failedMsg = getString(R.string.verification_failed_msg);

            DialogUtils.createVerificationFailedFragment(title, failedMsg,
                    verifySchemeMemberResponse.schemeSupportNumber, false).show(getSupportFragmentManager(), "");
        }

    }

    @Override
    protected void onPause(){
        // A null check is needed because the activity can pause before any verify has created the
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onPause();
    }




}
