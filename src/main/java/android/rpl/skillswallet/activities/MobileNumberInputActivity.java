/*
 * Checks a typed country code and mobile number, sends them to the server through
 * WebServiceManager, and writes them to the local account only after the server reports success.
 * onCreate binds the three views and prefills the country code. The save click validates the
 * input, shows the progress dialog and starts the call. handleResponse then hides the dialog and
 * chooses the outcome by status. The code and number are captured when the user clicks and passed
 * through the callback, so the stored values are the ones that were sent.
 */
package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.util.CountryHelper;
import app.cards.util.DialogUtils;
import app.cards.util.Navigator;
import app.storage.facade.CardUpdater;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.rpl.skillswallet.webservices.UpdateAccountDetailsResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import crash.reporting.core.ErrorReporter;
import rpl.vircarda.R;

/**
 * Lets the user set the account's mobile number. The server must accept it before the local
 * account record is updated.
 */
public class MobileNumberInputActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused for every save attempt.
     */
    ProgressDialog progressDialog;

    EditText countryCodeField;
    EditText mobileNumberField;
    LinearLayout errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_number_input);

        countryCodeField = findViewById(R.id.editMobileCountryCode);
        mobileNumberField = findViewById(R.id.editMobileNumber);
        errorLayout = findViewById(R.id.errMobileNumber);

        // Prefilled with the device's default country code, so most users only type the number.
        countryCodeField.setText(CountryHelper.getDefaultCountryCode(this));
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onPause() {
        // A dialog still showing when the screen leaves the foreground is closed here.
        if (progressDialog != null)
            progressDialog.dismiss();

        super.onPause();
    }

    public void onClickSaveMobileNumber(View view) {
        // Trimmed so stray spaces at either end don't fail the digit-only patterns: " 44 " becomes
        // "44" and passes, while "7700 900123" still fails because of its inner space.
        String countryCode = countryCodeField.getText().toString().trim();
        String mobileNumber = mobileNumberField.getText().toString().trim();

        // digits only: a 1 to 4 digit country code and an 8 to 14 digit number
        boolean valid = Pattern.matches("^\\d{1,4}$", countryCode) && Pattern.matches("^\\d{8,14}$", mobileNumber);
        // Hidden again on valid input, so an earlier error disappears once the entry is corrected.
        errorLayout.setVisibility(valid ? View.GONE : View.VISIBLE);

        if (!valid)
            return;

        progressDialog.setTitle("Please wait..");
        progressDialog.setMessage("Saving your mobile number...");
        progressDialog.show();

        // The callback drops the endpoint, client state and error message, and hands on only the
        // result and status with the values captured at click time.
        WebServiceManager.updateAccountDetails("updateAccountDetails", (ep, result, status, clientState, errorMessage) ->
                handleResponse(result, status, countryCode, mobileNumber), countryCode, mobileNumber);
    }

    private void handleResponse(Object result, ResultStatus status, String countryCode, String mobileNumber) {
        // hide, not dismiss, so the same dialog can be shown again on the next save.
        progressDialog.hide();

        switch (status) {
            case SUCCESS: {
                // A SUCCESS status covers only the call itself; the server can still refuse the
                // number through response.success.
                UpdateAccountDetailsResponse response = (UpdateAccountDetailsResponse) result;

                if (!response.success) {
                    // The server's failureReason is shown when it sends one; otherwise a generic
                    // text is shown.
                    DialogUtils.showMessageDialog(this, "Mobile Number Not Saved", response.failureReason == null ?
                            "Unable to save your mobile number at this time" : response.failureReason);
                    return;
                }

                try {
                    // Runs only after the server has accepted the number, so the local record
                    // never holds a number the server refused.
                    CardUpdater.RplAccountDb.updateAccount(null, countryCode, mobileNumber);
                } catch (Exception ex) {
                    // The server already holds the new number here, but the screen stays open
                    // after the report and toast instead of finishing.
                    ErrorReporter.report(new Throwable("Unable to update RPLAccount table in db with a new mobile number. See inner exception for more info.", ex));
                    DialogUtils.showToast(this, "An error occurred when saving the mobile number", false);
                    return;
                }

                DialogUtils.showToast(this, "Your mobile number has been saved", false);
                // Returns to the previous screen; AccountManagementActivity rereads the account in
                // onStart, so the new number shows there.
                finish();
                break;
            }
            case OFFLINE: {
                DialogUtils.showMessageDialog(this, "Offline", "Unable to save your mobile number when offline. Please try again when you have network connectivity.");
                break;
            }
            case UNAUTHORISED: {
                Navigator.openLogin(this, true);
                break;
            }
            // Every remaining status gets the same generic error dialog.
            default: {
                DialogUtils.showMessageDialog(this, "Error", "Error saving your mobile number. Please try again later.");
            }
        }
    }
}
