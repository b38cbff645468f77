package android.rpl.skillswallet.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import rpl.vircarda.R;

/**
 * Hosts LoginFragment with the same view model signals as onboarding. The caller may pass the
 * email address to fill in and ask for the up arrow.
 */
public class LoginActivity extends OnBoardingActivity {

    @Override
    protected Fragment firstStep() {
        return new LoginFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("EXTRA_SHOW_UP_NAVIGATION", false));
    }

    /**
     * The fragment's view exists once the activity has started, and the fragment fills in the view
     * model's email first, so the caller's address is set after it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String email = getIntent().getStringExtra("EXTRA_LOGIN_EMAIL_ADDRESS");

        if (savedInstanceState == null && !TextUtils.isEmpty(email))
            ((TextView) findViewById(R.id.txtLoginEmail)).setText(email);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
