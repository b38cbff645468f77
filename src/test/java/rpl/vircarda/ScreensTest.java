/*
 * Starts two screens on their own and checks they lay out. The terms screen loads a fixed page
 * into its web view and finishes when its Close control is clicked.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.rpl.skillswallet.activities.TokenAuthTestActivity;
import android.rpl.skillswallet.activities.WebViewActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import rpl.vircarda.R;

/** The screens no job test opens: they start and show their views. */
@RunWith(AppTestRunner.class)
public class ScreensTest {

    @Test
    public void termsAndTokenTestScreens() {
        // The platform content frame exists only once setup has set the content view, so a
        // non-null result shows the screen laid out.
        assertNotNull(Robolectric.buildActivity(TokenAuthTestActivity.class).setup().get().findViewById(android.R.id.content));

        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView page = terms.findViewById(R.id.webView_general_purpose);
        assertEquals("https://www.badgebox.example/terms-and-conditions", shadowOf(page).getLastLoadedUrl());
        Accounts.click(terms, "Close");
        assertTrue(terms.isFinishing());
    }
}
