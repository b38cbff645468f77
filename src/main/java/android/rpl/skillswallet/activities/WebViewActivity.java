/*
 * Shows the terms and conditions page in a WebView, loading it each time the activity starts, and
 * closes when onClickWebViewConfirm runs.
 */
package android.rpl.skillswallet.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import rpl.vircarda.R;

public class WebViewActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webView_general_purpose);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load every link itself instead of handing it
                // to another app.
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loaded in onStart rather than onCreate, so the page reloads each time the activity
        // becomes visible again.
        webView.loadUrl("https://www.badgebox.example/terms-and-conditions");
    }

    public void onClickWebViewConfirm(View view) {
        finish();
    }
}
