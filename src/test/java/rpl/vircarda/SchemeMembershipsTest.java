/*
 * Moves from the scheme picker, through its info menu, to the memberships list, then refreshes one
 * membership. Each screen fills asynchronously, so every step waits on an adapter or child views
 * before reading texts through Wallet.text.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.rpl.skillswallet.activities.SchemeMembershipsActivity;
import android.rpl.skillswallet.activities.SelectSchemeActivity;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SchemeMembershipsTest {

    @Test
    public void schemeListLeadsToTheMembershipsWhichRefresh() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        SelectSchemeActivity select = Robolectric.buildActivity(SelectSchemeActivity.class).setup().get();
        ListView schemes = select.findViewById(R.id.listSchemes);
        TestEnv.waitFor("the scheme list", () -> schemes.getAdapter() != null);
        // getView with a null convertView inflates a fresh row for position 0, so it can be read
        // without the list being laid out.
        assertEquals("CSCS", Wallet.text(schemes.getAdapter().getView(0, null, schemes), R.id.scheme_friendly_name));

        shadowOf(select).clickMenuItem(R.id.action_select_scheme_menu_info);
        SchemeMembershipsActivity memberships = Accounts.next(SchemeMembershipsActivity.class);
        RecyclerView list = memberships.findViewById(R.id.recyclerview_scheme_memberships);
        TestEnv.waitFor("the memberships", () -> list.getChildCount() > 0);
        View card = list.getChildAt(0);
        assertEquals("CSCS", Wallet.text(card, R.id.tv_SchemeMembership_SchemeName));
        assertEquals("CSCS-100234", Wallet.text(card, R.id.tv_SchemeMembership_MemberNumber));
        assertEquals("0300 555 0101", Wallet.text(card, R.id.tv_SchemeMembership_SupportNumber));
        String updated = Wallet.text(card, R.id.tv_SchemeMembership_LastUpdated);
        // The label must be "Last updated:", then a timestamp, then two numbers split by a slash
        // inside square brackets.
        assertTrue(updated, updated.matches("Last updated: .* \\[\\d+/\\d+]"));

        // The label switches to the checking message at once; the wait then looks up the first
        // child again, because refreshing may rebind the rows.
        card.findViewById(R.id.icon_SchemeMembership_RefreshRenderResources).performClick();
        assertEquals("Checking for updates...", Wallet.text(card, R.id.tv_SchemeMembership_LastUpdated));
        TestEnv.waitFor("the refreshed membership", () -> Wallet.text(list.getChildAt(0), R.id.tv_SchemeMembership_LastUpdated).startsWith("Last updated"));
        // No toast at all means the refresh raised no message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
