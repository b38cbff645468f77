package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.rpl.skillswallet.activities.SchemeMembershipsActivity;
import android.rpl.skillswallet.activities.SelectSchemeActivity;
import android.rpl.skillswallet.activities.TokenAuthTestActivity;
import android.rpl.skillswallet.activities.WebViewActivity;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.webservices.VerifySchemeMemberCheckRequest;
import android.rpl.skillswallet.webservices.VerifySchemeMemberCheckResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Map;

import app.cards.util.SchemeHelper;
import rpl.vircarda.R;

/** The screens no job test opens: they start and show their views. */
@RunWith(AppTestRunner.class)
public class ScreensTest {

    @Test
    public void termsAndTokenTestScreens() {
        assertNotNull(Robolectric.buildActivity(TokenAuthTestActivity.class).setup().get().findViewById(android.R.id.content));

        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView page = terms.findViewById(R.id.webView_general_purpose);
        assertEquals("https://www.badgebox.example/terms-and-conditions", shadowOf(page).getLastLoadedUrl());
        Accounts.click(terms, "Close");
        assertTrue(terms.isFinishing());
    }

    @Test
    public void schemeListsShowTheStoredMembership() throws Exception {
        VerifySchemeMemberCheckResponse check = WebServiceManager.verifySchemeMemberCheck(AppMain.getInstance(),
                new VerifySchemeMemberCheckRequest("SKG-200118", Map.of("pin", "9753")));
        check.schemeInfoLite.schemeMemberNumber = check.schemeMemberNumber;
        check.schemeInfoLite.joinDate = "2024-06-01T09:00:00Z";
        SchemeHelper.saveScheme(check.schemeInfoLite, false);

        SelectSchemeActivity select = Robolectric.buildActivity(SelectSchemeActivity.class).setup().get();
        TestEnv.waitFor("the scheme list", () -> select.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        ListView schemes = select.findViewById(R.id.listSchemes);
        assertEquals(1, schemes.getAdapter().getCount());
        View row = schemes.getAdapter().getView(0, null, schemes);
        assertEquals("SkillGuard", ((TextView) row.findViewById(R.id.scheme_friendly_name)).getText().toString());

        SchemeMembershipsActivity memberships = Robolectric.buildActivity(SchemeMembershipsActivity.class).setup().get();
        RecyclerView list = memberships.findViewById(R.id.recyclerview_scheme_memberships);
        TestEnv.waitFor("the membership list", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
