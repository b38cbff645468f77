/*
 * Checks the dashboard for a wallet that holds one card. It shows the single-card layout rather
 * than the carousel, and the last-read tile fills once the queued refresh work has run. Its two
 * shortcuts start the card-read screen and the card screen on a chosen tab.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.rpl.skillswallet.activities.CardReadActivity;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.DisplayCardActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class DashboardTest {

    @Test
    public void oneCardShowsTheCardItsShortcutsAndTheLastRead() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.container_single_card).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.container_card_carousel).getVisibility());

        // the refresh chain ends with the card reads, which fill the last-read tile
        TextView count = dash.findViewById(R.id.dashboard_swipe_count);
        // runUntil runs one queued work item per poll, each on a new service instance on a worker
        // thread, until the swipe count has text; reading the tile earlier would find it empty.
        Jobs.runUntil("the last-read tile", () -> count.getText().length() > 0);
        assertEquals("2", count.getText().toString());
        assertEquals("25/Nov/2024", ((TextView) dash.findViewById(R.id.dashboard_last_swipe_date)).getText().toString());

        dash.findViewById(R.id.container_card_read_activity).performClick();
        // getNextStartedActivity removes the intent it returns, so the intent read after the next
        // click is the qualifications shortcut's own.
        assertEquals(CardReadActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());

        dash.findViewById(R.id.dashboard_qualifications_btn).performClick();
        Intent open = shadowOf(dash).getNextStartedActivity();
        assertEquals(DisplayCardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("CSCS0001000001", open.getStringExtra("SerialNumber"));
        // Tab 3 is the fourth tab, which the card screen titles "Other Data" and which holds the
        // qualifications list.
        assertEquals(3, open.getIntExtra("SelectedTab", -1));
    }
}
