/*
 * Shows the activity_token_auth_test layout; it holds no state and handles no events itself.
 */
package android.rpl.skillswallet.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rpl.vircarda.R;

public class TokenAuthTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_auth_test);
    }
}
