/*
 * Collects the extra verification values that a scheme's server asked for, checks them, resubmits
 * the member verification, and then records the scheme enrolment before opening the screen for
 * adding cards. onCreate parses the first verification reply from a JSON intent extra. If that
 * reply lists missing values, up to four input slots are filled from it; otherwise the flow goes
 * straight to loading the scheme configuration. A verify click validates each slot against its
 * server-supplied pattern and sends the values keyed by name; the reply passes through
 * handleVerifyResult and handleVerifyResponse into requestSchemeConfig. requestSchemeConfig uses
 * the locally stored scheme, or fetches it through handleSchemeInfoResult and handleSchemeInfo,
 * before saveEnrolmentAndContinue. verificationResponse, its sorted missing-value list, schemeId
 * and progressDialog are shared across these steps, and each error dialog built with
 * dismissListener ends at the dashboard.
 */
package android.rpl.skillswallet.activities;

import app.cards.util.DateUtils2;
import app.cards.util.DialogUtils;
import app.cards.util.Navigator;
import app.cards.util.SchemeHelper;
import app.error.StorageException;
import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.SchemeState;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.webservices.GetSchemeInfoRequest;
import android.rpl.skillswallet.webservices.GetSchemeInfoResponse;
import android.rpl.skillswallet.webservices.MissingVerificationValue;
import android.rpl.skillswallet.webservices.VerifySchemeMemberResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import crash.reporting.core.ErrorReporter;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import rpl.vircarda.R;

/**
 * Four fixed input slots make up the form. Slot n always corresponds to index n-1 of the sorted
 * missingVerificationValues list, and values past the fourth get no slot and are never sent.
 */
public class SchemeVerificationExtraValuesActivity extends AppCompatActivity {

    /**
     * The slot views are assigned only in buildCustomFields, so they stay null on the path where
     * areMissingValues is false.
     */
    TextView customValueLabel1;
    EditText customValueEdit1;
    LinearLayout customFieldLayout1;
    TextView customValueErrorText1;
    LinearLayout customValueErrorLayout1;
    ImageView customValueClearButton1;

    TextView customValueLabel2;
    EditText customValueEdit2;
    LinearLayout customFieldLayout2;
    TextView customValueErrorText2;
    LinearLayout customValueErrorLayout2;
    ImageView customValueClearButton2;

    TextView customValueLabel3;
    EditText customValueEdit3;
    LinearLayout customFieldLayout3;
    TextView customValueErrorText3;
    LinearLayout customValueErrorLayout3;
    ImageView customValueClearButton3;

    TextView customValueLabel4;
    EditText customValueEdit4;
    LinearLayout customFieldLayout4;
    TextView customValueErrorText4;
    LinearLayout customValueErrorLayout4;
    ImageView customValueClearButton4;

    Button verifyButton;

    /**
     * Holds the first-round server reply parsed in onCreate. buildCustomFields sorts its
     * missingVerificationValues list in place, and validation, submission and the button-state
     * checks then read that list by index.
     */
    VerifySchemeMemberResponse verificationResponse;
    /**
     * Created in onCreate and replaced on each verify click. Most failure paths hide it, and
     * onPause dismisses whichever instance is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the global id of the scheme being joined. requestSchemeConfig sets it, and
     * saveEnrolmentAndContinue hands it to the add-cards screen.
     */
    String schemeId;

    /**
     * Every error dialog here shares this listener. Dismissing any of them opens the dashboard
     * through openDashboard, so no error path leaves the user on a half-finished verification.
     */
    final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialogInterface) {
            openDashboard();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_verification_extra_values);
        Intent intent = getIntent();
        String jsonResponse = intent.getStringExtra("EXTRA_SCHEME_VERIFICATION_VALUES_JSON");
        Gson gson = new Gson();
        verificationResponse = gson.fromJson(jsonResponse, VerifySchemeMemberResponse.class);
        // Gson returns null for a null JSON string, so a missing extra lands here. onCreate then
        // returns before progressDialog and verifyButton exist, which is why onPause checks
        // progressDialog for null.
        if (verificationResponse == null) {
            reportVerificationError("SchemeVerificationExtraValuesActivity could not be loaded. Extra intent value [VerifySchemeMemberResponse] is null.", null);
            return;
        }
        verifyButton = findViewById(R.id.btnVerifyExtraValues);
        // The dialog has to exist before initVerificationView, because the branch with no missing
        // values shows it at once.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait..");
        progressDialog.setMessage("Verifying...");
        progressDialog.setCancelable(false);

        initVerificationView();
    }

    @Override
    protected void onPause() {
        // Dismissing, rather than hiding, removes the dialog window when the activity pauses. This
        // also covers the success path, where proceedToScheme runs while the dialog is still
        // showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    private void openDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // NEW_TASK combined with CLEAR_TASK discards the current task, so the dashboard becomes
        // its only activity and Back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void initVerificationView() {
        // When true, the user must fill the slots before anything is sent. When false, no extra
        // input is needed and the flow moves straight to loading the scheme, with the progress
        // dialog up.
        if (verificationResponse.areMissingValues) {
            // Any exception while filling the slots, for example a null dataType reaching
            // toInputType, is logged and shown as a dialog that leads to the dashboard.
            try {
                buildCustomFields();
            } catch (Exception ex) {
                ErrorReporter.logException(new Throwable("Exception thrown when building the view for the verification values. See inner exception for more info.", ex));
                DialogUtils.showDismissDialog(
                        this,
                        getString(R.string.unexpected_error_dialog_title),
                        "An error has occurred with the setup for this scheme. The issue has been reported. Please try again later.",
                        dismissListener);
            }
        }
        else {
            progressDialog.show();
            requestSchemeConfig(verificationResponse);
        }
    }

    /**
     * Turns a slot into a date field. With focus disabled, a tap does not bring up the keyboard;
     * it runs the click listener, which opens the picker. The tag on the clear button makes
     * updateClearButtonVisibility keep that button hidden, so a date can only be replaced, never
     * cleared.
     */
    private void configureDatePicker(Context context, final EditText input, ImageView clearBtn) {
        input.setFocusable(false);
        clearBtn.setVisibility(View.GONE);
        input.setOnClickListener(v -> showDatePicker(context, input, v));
        clearBtn.setTag(R.id.INPUT_FIELD_IS_DATE_KEY, true);
    }

    /**
     * The picker always opens at the fixed start values below, not at the date already in the
     * field.
     */
    private void showDatePicker(Context context, final EditText input, View v) {
        int startYear = 1990;
        int startMonth = 1;
        int startDay = 1;

        DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            String formatDate = DateUtils2.formatDate(
                    DateUtils2.createDate(year, monthOfYear, dayOfMonth, 0, 0),
                    "dd/MM/yyyy"
            );
            // Writing the text fires the shared watcher, so the verify button state updates as
            // soon as a date is picked. On submit, the slot's regex checks this dd/MM/yyyy text
            // like any typed value.
            input.setText(formatDate);
        };

        new DatePickerDialog(context, dateSetListener, startYear, startMonth, startDay).show();
    }

    /**
     * Maps the server's dataType without regard to case, so "Date" and "DATE" both give
     * TYPE_CLASS_DATETIME. Any other name falls back to plain text, and a null dataType throws
     * from toLowerCase.
     */
    private int toInputType(String dataType) {
        int result = InputType.TYPE_CLASS_TEXT;
        switch (dataType.toLowerCase()) {
            case "date":
                result = InputType.TYPE_CLASS_DATETIME;
                break;
            case "number":
                result = InputType.TYPE_CLASS_NUMBER;
                break;
            case "text":
                result = InputType.TYPE_CLASS_TEXT;
        }

        return result;
    }

    /**
     * If the scheme is already stored locally, enrolment happens at once. Otherwise its
     * configuration is fetched, and the callback continues in handleSchemeInfoResult with this
     * response's member number.
     */
    private void requestSchemeConfig(VerifySchemeMemberResponse response) {
        Scheme scheme = CardUpdater.SchemeDb.getSchemeByGlobalId(response.globalSchemeID);
        // This must be set before saveEnrolmentAndContinue runs, since that method passes this
        // field, not the scheme object's id, to proceedToScheme. It is set before either branch.
        schemeId = response.globalSchemeID;
        if (scheme != null) {
            saveEnrolmentAndContinue(scheme, response.schemeMemberNumber);
        } else {
            // The progress dialog is already showing at this point, from initVerificationView or
            // from the verify click, so only its message changes.
            progressDialog.setMessage("Getting scheme configuration for " + response.friendlySchemeName);
            WebServiceManager.getSchemeInfo("GetSchemeInfo",
                    (call, result, resultStatus, requestParams, errorMessage) ->
                            onSchemeInfoResponse(response, call, result, resultStatus, requestParams, errorMessage),
                    response.globalSchemeID);
        }
    }

    /**
     * Adapts the web-service callback shape to handleSchemeInfoResult and carries the member
     * number from the response that started the request.
     */
    private void onSchemeInfoResponse(VerifySchemeMemberResponse response, String call, Object result, ResultStatus resultStatus, Object requestParams, String errorMessage) {
        handleSchemeInfoResult(result, resultStatus, requestParams, response.schemeMemberNumber);
    }

    /**
     * The isEnrolled check means a repeated call adds no second record, and a new record is
     * stamped with the current time in milliseconds. On a database error, the progress dialog is
     * hidden and the dismiss dialog sends the user to the dashboard instead of continuing.
     */
    private void saveEnrolmentAndContinue(Scheme scheme, String schemeMemberNo) {
        try {
            if (!CardUpdater.SchemeEnrolmentDb.isEnrolled(scheme.globalSchemeID)) {
                CardUpdater.SchemeEnrolmentDb.addSchemeEnrolmentByGlobalId(
                        scheme.globalSchemeID, schemeMemberNo, System.currentTimeMillis());
            }
        } catch (Exception ex) {
            AppMain.getInstance().logError("Failed to add the scheme enrolment record to the database", ex);
            progressDialog.hide();
            DialogUtils.showDismissDialog(this,
                    "Error",
                    "An unexpected error occurred during scheme enrolment. Your error has been reported",
                    dismissListener);
            return;
        }

        // On success the progress dialog stays up; onPause dismisses it when this activity pauses.
        proceedToScheme(schemeId);
    }

    private void proceedToScheme(String schemeId) {
        Navigator.openAddCards(this, schemeId, true);
    }

    /**
     * Callback target for the verify request; only the result, status and request parameters are
     * passed on.
     */
    private void onVerifyResponse(String call, Object result, ResultStatus resultStatus, Object requestParams, String errorMessage) {
        handleVerifyResult(result, resultStatus, requestParams);
    }

    private void handleVerifyResult(Object result, ResultStatus resultStatus, Object requestParams) {
        String webServiceName = VerifySchemeMemberResponse.class.getName();
        // default is written before SUCCESS, but Java still matches SUCCESS by its label. So
        // default takes only statuses other than OFFLINE, UNAUTHORISED and SUCCESS, plus the
        // fall-through from UNAUTHORISED.
        switch (resultStatus) {
            case OFFLINE:
                progressDialog.hide();
                DialogUtils.showToast(AppMain.getInstance(),
                "Offline - unable to verify your account. Try again when network strength improves", false);
                break;
            case UNAUTHORISED:
                Navigator.openLogin(this, true);
                // falls through: the failure is reported as well
            default:
                // Logging is wrapped so that a failure inside the error reporter cannot stop the
                // dialog from being hidden and the toast from appearing.
                try {
                ErrorReporter.logException(new Throwable("Failed response code received for webservice call " + webServiceName));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
                progressDialog.hide();
                DialogUtils.showToast(AppMain.getInstance(),
                    "Unable to complete verification at this time. Please try again later.", false);
                break;
            case SUCCESS:
            // A result that is not a VerifySchemeMemberResponse, or any exception from the
            // synchronous steps that follow (scheme lookup, enrolment, navigation), ends in this
            // catch, which hides the dialog and shows a toast.
            try {
                handleVerifyResponse((VerifySchemeMemberResponse) result);
            } catch (Exception ex) {
                ErrorReporter.logException(new Throwable("Unexpected exception handling webservice response for [" + webServiceName + "]"));
                progressDialog.hide();
                DialogUtils.showToast(AppMain.getInstance(),
                    "Error processing verification. Please try again later.", false);
            } break;

        }
    }

    /**
     * A successful call has three outcomes. More missing values means a second round, which is
     * reported as an error ending at the dashboard. Not verified shows a fragment with the
     * scheme's support number. Verified continues to the scheme configuration with the progress
     * dialog still up.
     */
    private void handleVerifyResponse(VerifySchemeMemberResponse response) {
        if (response.success) {
            if (response.areMissingValues) {
                progressDialog.hide();
                reportVerificationError("Verification was aborted because the server reported missing verification values for a second call." +
                        " Missing values have already been submitted for scheme id [" + response.globalSchemeID + "], " +
                        "scheme member [" + response.schemeMemberNumber + "].", null);
                return;
            } else if (!response.isVerified) {
                progressDialog.hide();
                DialogUtils.createVerificationFailedFragment(
                        getString(R.string.verification_unsuccessful_title),
                        getString(R.string.verification_failed_msg),
                        response.schemeSupportNumber, false).show(getSupportFragmentManager(), "");
            } else {
                requestSchemeConfig(response);
            }
        } else {
            progressDialog.hide();
            String strMsg = response.failureReason;
            // failureReason is shown only when it is non-null and non-empty; otherwise the generic
            // retry string is used.
            DialogUtils.showMessageDialog(this, "Verification Check", strMsg != null && strMsg.length() > 0 ? response.failureReason : getString(R.string.server_error_please_retry));
        }
    }

    /**
     * Logs the message with an optional cause, where null means none, and shows a dialog whose
     * dismissal opens the dashboard. Every caller returns right after calling it, so no further
     * step runs.
     */
    private void reportVerificationError(String error, Exception ex) {
        ErrorReporter.logException(new Throwable(error, ex));
        DialogUtils.showDismissDialog(
                this,
                "Verification Error",
                "There was a problem completing this request with the server. This problem has been reported already.\n\nPlease try again a bit later.",
                dismissListener);
    }

    /**
     * All four slots are looked up and given the shared watcher, even when fewer values are
     * needed. Only slots that have a matching missing value are made visible below.
     */
    private void buildCustomFields() {
        customValueLabel1 = findViewById(R.id.txtVerificationCustomValue1);
        customValueEdit1 = findViewById(R.id.editVerificationCustomValue1);
        customFieldLayout1 = findViewById(R.id.llVerificationCustomField1);
        customValueErrorText1 = findViewById(R.id.txtErrMsgVerificationCustomValue1);
        customValueErrorLayout1 = findViewById(R.id.errVerificationCustomValue1);
        customValueClearButton1 = findViewById(R.id.btnVerificationInputCustomValue1_clearBtn);
        customValueEdit1.addTextChangedListener(inputWatcher);

        customValueLabel2 = findViewById(R.id.txtVerificationCustomValue2);
        customValueEdit2 = findViewById(R.id.editVerificationCustomValue2);
        customFieldLayout2 = findViewById(R.id.llVerificationCustomField2);
        customValueErrorText2 = findViewById(R.id.txtErrMsgVerificationCustomValue2);
        customValueErrorLayout2 = findViewById(R.id.errVerificationCustomValue2);
        customValueClearButton2 = findViewById(R.id.btnVerificationInputCustomValue2_clearBtn);
        customValueEdit2.addTextChangedListener(inputWatcher);

        customValueLabel3 = findViewById(R.id.txtVerificationCustomValue3);
        customValueEdit3 = findViewById(R.id.editVerificationCustomValue3);
        customFieldLayout3 = findViewById(R.id.llVerificationCustomField3);
        customValueErrorText3 = findViewById(R.id.txtErrMsgVerificationCustomValue3);
        customValueErrorLayout3 = findViewById(R.id.errVerificationCustomValue3);
        customValueClearButton3 = findViewById(R.id.btnVerificationInputCustomValue3_clearBtn);
        customValueEdit3.addTextChangedListener(inputWatcher);

        customValueLabel4 = findViewById(R.id.txtVerificationCustomValue4);
        customValueEdit4 = findViewById(R.id.editVerificationCustomValue4);
        customFieldLayout4 = findViewById(R.id.llVerificationCustomField4);
        customValueErrorText4 = findViewById(R.id.txtErrMsgVerificationCustomValue4);
        customValueErrorLayout4 = findViewById(R.id.errVerificationCustomValue4);
        customValueClearButton4 = findViewById(R.id.btnVerificationInputCustomValue4_clearBtn);
        customValueEdit4.addTextChangedListener(inputWatcher);

        if (verificationResponse.missingVerificationValues != null) {
            // The sort relies on MissingVerificationValue's natural order and fixes which value
            // goes into which slot. Validation and submission later read the same list by index,
            // so slot and value stay paired. With six values, only the first four after sorting
            // get slots.
            Collections.sort(verificationResponse.missingVerificationValues);
            if (verificationResponse.missingVerificationValues.size() > 0) {
                MissingVerificationValue missingValue1 = verificationResponse.missingVerificationValues.get(0);
                customValueLabel1.setText(missingValue1.uiLabel);
                customValueEdit1.setHint(missingValue1.uiHint);
                int inputType1 = toInputType(missingValue1.dataType);
                // For a date type, keyboard entry is replaced by the picker before the input type
                // is applied.
                if (inputType1 == InputType.TYPE_CLASS_DATETIME) {
                    configureDatePicker(this, customValueEdit1, customValueClearButton1);
                }

                customValueEdit1.setInputType(inputType1);
                customFieldLayout1.setVisibility(View.VISIBLE);

            }

            if (verificationResponse.missingVerificationValues.size() > 1) {
                MissingVerificationValue missingValue2 = verificationResponse.missingVerificationValues.get(1);
                customValueLabel2.setText(missingValue2.uiLabel);
                customValueLabel2.setVisibility(View.VISIBLE);
                customValueEdit2.setHint(missingValue2.uiHint);
                int inputType2 = toInputType(missingValue2.dataType);
                if (inputType2 == InputType.TYPE_CLASS_DATETIME) {
                    configureDatePicker(this, customValueEdit2, customValueClearButton2);

                }

                customValueEdit2.setInputType(inputType2);
                customFieldLayout2.setVisibility(View.VISIBLE);
            }

            if (verificationResponse.missingVerificationValues.size() > 2) {
                MissingVerificationValue missingValue3 = verificationResponse.missingVerificationValues.get(2);
                customValueLabel3.setText(missingValue3.uiLabel);
                customValueEdit3.setHint(missingValue3.uiHint);
                int inputType3 = toInputType(missingValue3.dataType);
                if (inputType3 == InputType.TYPE_CLASS_DATETIME) {
                    configureDatePicker(this, customValueEdit3, customValueClearButton3);
                }

                customValueEdit3.setInputType(inputType3);
                customFieldLayout3.setVisibility(View.VISIBLE);
            }

            if (verificationResponse.missingVerificationValues.size() > 3) {
                MissingVerificationValue missingValue4 = verificationResponse.missingVerificationValues.get(3);
                customValueLabel4.setText(missingValue4.uiLabel);
                customValueEdit4.setHint(missingValue4.uiHint);
                int inputType4 = toInputType(missingValue4.dataType);
                if (inputType4 == InputType.TYPE_CLASS_DATETIME) {
                    configureDatePicker(this, customValueEdit4, customValueClearButton4);
                }

                customValueEdit4.setInputType(inputType4);
                customFieldLayout4.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One watcher serves all four edits, so a change in any slot re-evaluates every clear button
     * and the verify button. It is created with the activity, before buildCustomFields attaches
     * it.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Clear buttons are refreshed only for slots that the list covers; slot 1 is always refreshed.
     * The verify button checks only for empty text, and the regex checks wait for the click.
     */
    private void updateButtonState() {
        updateClearButtonVisibility(customValueClearButton1, customValueEdit1);
        if (verificationResponse.missingVerificationValues.size() > 1) {
            updateClearButtonVisibility(customValueClearButton2, customValueEdit2);
        }
        if (verificationResponse.missingVerificationValues.size() > 2) {
            updateClearButtonVisibility(customValueClearButton3, customValueEdit3);
        }
        if (verificationResponse.missingVerificationValues.size() > 3) {
            updateClearButtonVisibility(customValueClearButton4, customValueEdit4);
        }

        boolean isEnabled = true;

        // Each slot in use must hold text. For example, with two values, text in slot 1 and an
        // empty slot 2 disables the button; typing into slot 2 enables it.
        if (customValueEdit1.length() <= 0 ||
                (verificationResponse.missingVerificationValues.size() >= 2 && customValueEdit2.length() <= 0) ||
                (verificationResponse.missingVerificationValues.size() >= 3 && customValueEdit3.length() <= 0) ||
                (verificationResponse.missingVerificationValues.size() >= 4 && customValueEdit4.length() <= 0)) {
            isEnabled = false;
        }

        verifyButton.setEnabled(isEnabled);
    }

    /**
     * A missing tag means the slot was never set up as a date, so it is treated as text and its
     * clear button shows only while the field has text. Date slots keep the button hidden at all
     * times.
     */
    private void updateClearButtonVisibility(ImageView clearButton, EditText input) {
        Boolean isDate = (Boolean)clearButton.getTag(R.id.INPUT_FIELD_IS_DATE_KEY);
        int visibility = ((isDate != null && isDate) || input.length() <= 0) ? View.GONE : View.VISIBLE;
        clearButton.setVisibility(visibility);
    }

    /**
     * A null or empty pattern accepts any value. Pattern.matches needs the whole value to match,
     * so the pattern \d{4} rejects "12345" even though it contains four digits. On failure, the
     * server's message is shown in the label; the caller hides it again through the error layout.
     */
    private boolean matchesValidationRegex(MissingVerificationValue missingValue, String value, TextView errorLabel) {
        if (missingValue.regExValidation == null || missingValue.regExValidation.length() == 0) {
            return true;
        }

        boolean isMatch = Pattern.matches(missingValue.regExValidation, value);
        if (!isMatch) {
            errorLabel.setText(missingValue.regExErrorMessage);
            errorLabel.setVisibility(View.VISIBLE);
        }

        return isMatch;
    }

    /**
     * Every slot in use is checked without stopping at the first failure, so all errors appear at
     * once. Slots that now pass have their error layout hidden. Returns false if any slot failed.
     */
    private boolean areValuesValid() {
        boolean isValid = true;

        if (verificationResponse.missingVerificationValues.size() > 0) {
            MissingVerificationValue missingValue1 = verificationResponse.missingVerificationValues.get(0);
            String strMissingValue1 = customValueEdit1.getText().toString();
            if (!matchesValidationRegex(missingValue1, strMissingValue1, customValueErrorText1)) {
                customValueErrorLayout1.setVisibility(View.VISIBLE);
                isValid = false;
            }
            else {
                customValueErrorLayout1.setVisibility(View.GONE);
            }
        }

        if (verificationResponse.missingVerificationValues.size() > 1) {
            MissingVerificationValue missingValue2 = verificationResponse.missingVerificationValues.get(1);
            String strMissingValue2 = customValueEdit2.getText().toString();
            if (!matchesValidationRegex(missingValue2, strMissingValue2, customValueErrorText2)) {
                customValueErrorLayout2.setVisibility(View.VISIBLE);
                isValid = false;
            }
            else {
                customValueErrorLayout2.setVisibility(View.GONE);
            }
        }

        if (verificationResponse.missingVerificationValues.size() > 2) {
            MissingVerificationValue missingValue3 = verificationResponse.missingVerificationValues.get(2);
            String strMissingValue3 = customValueEdit3.getText().toString();
            if (!matchesValidationRegex(missingValue3, strMissingValue3, customValueErrorText3)) {
                customValueErrorLayout3.setVisibility(View.VISIBLE);
                isValid = false;
            }
            else {
                customValueErrorLayout3.setVisibility(View.GONE);
            }
        }

        if (verificationResponse.missingVerificationValues.size() > 3) {
            MissingVerificationValue missingValue4 = verificationResponse.missingVerificationValues.get(3);
            String strMissingValue4 = customValueEdit4.getText().toString();
            if (!matchesValidationRegex(missingValue4, strMissingValue4, customValueErrorText4)) {
                customValueErrorLayout4.setVisibility(View.VISIBLE);
                isValid = false;
            }
            else {
                customValueErrorLayout4.setVisibility(View.GONE);
            }
        }

        return isValid;
    }

    private void handleSchemeInfoResult(Object result, ResultStatus resultStatus, Object requestParams, String strMemberNo) {
        String webServiceName = GetSchemeInfoResponse.class.getName();

        // The dialog is hidden before the switch, so every outcome below starts with it gone.
        progressDialog.hide();

        switch (resultStatus) {
            case OFFLINE:
                DialogUtils.showToast(AppMain.getInstance(),
                        "Offline - unable to complete the verification of your account. Try again when network strength improves.",
                        false);
                break;
            // Unlike in handleVerifyResult, UNAUTHORISED here only opens login, with no logging
            // and no toast.
            case UNAUTHORISED:
                Navigator.openLogin(this, true);
                break;
            default:
                try {ErrorReporter.logException(new Throwable("Failed response code received for webservice call " + webServiceName));}
                catch (Exception ex) {ex.printStackTrace();}

                DialogUtils.showToast(AppMain.getInstance(),
                        "Error processing verification. Please try again later.",
                        false);
                break;
            case SUCCESS:
                try {
                    // The casts expect a GetSchemeInfoResponse and a GetSchemeInfoRequest on
                    // success. A type mismatch, or any exception in the steps after it, is caught
                    // below and shown as a toast.
                    handleSchemeInfo((GetSchemeInfoResponse)result, (GetSchemeInfoRequest) requestParams, strMemberNo);
                } catch (Exception ex) {
                    ErrorReporter.logException(new Throwable("Unexpected exception handling webservice response for [" + webServiceName + "]"));
                    DialogUtils.showToast(AppMain.getInstance(),
                            "Error processing verification. Please try again later.",
                            false);
                    return;
                }
                break;
        }
    }

    /**
     * A successful reply is stored through SchemeHelper. A null scheme, or one in REVOKED state,
     * is turned into an exception, so the single catch reports it with the scheme id and member
     * number and ends at the dashboard. Only a usable scheme reaches saveEnrolmentAndContinue.
     */
    private void handleSchemeInfo(GetSchemeInfoResponse result, GetSchemeInfoRequest request, String strMemberNo) {
        if (result.success) {
            Scheme scheme;
            try {
                scheme = SchemeHelper.addOrUpdateScheme(result.schemeInfo);
                if (scheme == null) {
                    throw new Exception("Scheme has been removed from device.");
                }
                else if (scheme.schemeState == SchemeState.REVOKED) {
                    throw new StorageException("Scheme has been revoked.");
                }
            } catch (Exception ex) {
                reportVerificationError("Error occurred while adding/updating scheme info for scheme [" + result.schemeInfo.globalSchemeID +
                                "] scheme member number [" + strMemberNo + "].", ex);
                return;
            }
            saveEnrolmentAndContinue(scheme, strMemberNo);
        } else {
            String strMsg = result.failureReason;
            // An unsuccessful reply shows its failureReason, or the generic retry string when that
            // is null or empty.
            DialogUtils.showMessageDialog(this, "Verification", strMsg != null && strMsg.length() > 0 ? result.failureReason : getString(R.string.server_error_please_retry));
        }
    }

    /**
     * When validation fails, the error messages stay on screen and nothing is sent.
     */
    public void onClickVerifyExtraValues(View v) {
        if (!areValuesValid()) {
            return;
        }

        // Values are keyed by each missing value's name. If two entries share a name, the HashMap
        // keeps only the later slot's text.
        Map<String, String> verificationMap = new HashMap<>();
        if (verificationResponse.missingVerificationValues.size() > 0) {
            verificationMap.put(verificationResponse.missingVerificationValues.get(0).name, customValueEdit1.getText().toString());
        }

        if (verificationResponse.missingVerificationValues.size() > 1) {
            verificationMap.put(verificationResponse.missingVerificationValues.get(1).name, customValueEdit2.getText().toString());
        }

        if (verificationResponse.missingVerificationValues.size() > 2) {
            verificationMap.put(verificationResponse.missingVerificationValues.get(2).name, customValueEdit3.getText().toString());
        }

        if (verificationResponse.missingVerificationValues.size() > 3) {
            verificationMap.put(verificationResponse.missingVerificationValues.get(3).name, customValueEdit4.getText().toString());
        }

        // Each press of verify replaces the field with a new dialog, once the earlier one is
        // dismissed.
        progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait..");
        progressDialog.setMessage("Verifying...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Sends the member number from the first reply together with the new values; the reply
        // arrives in onVerifyResponse.
        WebServiceManager.verifySchemeMember("VerifySchemeMember",
                (call, result, resultStatus, requestParams, errorMessage) ->
                        onVerifyResponse(call, result, resultStatus, requestParams, errorMessage), verificationResponse.schemeMemberNumber,
                verificationMap);
    }

    /**
     * Clearing the text fires the shared watcher, which hides this clear button and disables
     * verify again.
     */
    public void onClickClearText_CustomValue1(View v) {
        customValueEdit1.setText("");
    }

    public void onClickClearText_CustomValue2(View v) {
        customValueEdit2.setText("");
    }

    public void onClickClearText_CustomValue3(View v) {
        customValueEdit3.setText("");
    }

    public void onClickClearText_CustomValue4(View v) {
        customValueEdit4.setText("");
    }
}
