package android.rpl.skillswallet.activities;

import app.cards.util.Navigator;
import app.storage.facade.CardUpdater;

import android.content.Intent;
import android.os.Bundle;
import android.rpl.skillswallet.global.RegistrationType;
import android.rpl.skillswallet.models.RPLAccount;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import rpl.vircarda.R;

/**
 * Shows the account's details and leads to changing the email address, the password or the
 * mobile number, and to deleting the account.
 */
public class AccountManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
    }

    /**
     * Read each time the screen shows, so details changed on the other screens appear on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        RPLAccount account = CardUpdater.RplAccountDb.getAccount();

        if (account == null)
            return;

        ((TextView) findViewById(R.id.txtAccountEmail)).setText("Email address: " + account.EmailAddress);
        ((TextView) findViewById(R.id.txtAccountNumber)).setText("Account number: " + account.AccountNumber);
        ((TextView) findViewById(R.id.txtAccountMobile)).setText("Mobile number: " +
                (TextUtils.isEmpty(account.MobileNumber) ? "not set" : "+" + account.MobileCountryCode + " " + account.MobileNumber));
    }

    public void onClickChangeEmail(View view) {
        Navigator.openChangeEmail(this);
    }

    public void onClickChangePassword(View view) {
        Navigator.openChangePassword(this);
    }

    public void onClickSetMobileNumber(View view) {
        Navigator.openMobileNumberInput(this, false, RegistrationType.AccountManagement);
    }

    public void onClickDeleteAccount(View view) {
        startActivity(new Intent(this, DeleteAccountActivity.class));
    }
}
