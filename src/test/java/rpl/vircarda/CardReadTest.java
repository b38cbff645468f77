/*
 * Opens the card reads screen after onboarding and calls its pull-to-refresh listener directly. It
 * runs the queued jobs until the list fills, then checks the text of each row and the map link the
 * first row opens.
 */
package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.rpl.skillswallet.activities.CardReadActivity;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class CardReadTest {

    @Test
    public void pullingTheListFetchesTheCardReads() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        CardReadActivity reads = Robolectric.buildActivity(CardReadActivity.class).setup().get();
        ListView list = reads.findViewById(R.id.listCardSwipes);
        // Before any reads are fetched, the empty-list view is shown.
        assertEquals(View.VISIBLE, reads.findViewById(R.id.empty_card_read_list).getVisibility());

        pullDown(reads.findViewById(R.id.swipe_refresh_layout));
        // Jobs are run until the adapter has rows, since the refresh only queues work.
        Jobs.runUntil("the card reads", () -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(Wallet.text(row, R.id.swipe_last_swipe_date) + " " + Wallet.text(row, R.id.swipe_reader_name)
                    + " " + Wallet.text(row, R.id.swipe_map_link));
        }
        assertEquals(List.of("25-11-2024 Read By: Gate 1 reader Map", "25-11-2024 Read By: Gate 1 reader Map"), rows);

        list.getAdapter().getView(0, null, list).findViewById(R.id.swipe_map_link).performClick();
        // The map link starts an activity whose data is a maps URL built from the read's
        // coordinates.
        assertEquals("http://maps.google.com/?q=53.8008,-1.5491", shadowOf(reads).getNextStartedActivity().getDataString());
    }

    /** What the layout does when a pull-to-refresh gesture ends (its spinner animation does not run here). */
    static void pullDown(SwipeRefreshLayout layout) {
        // The listener is private, so it is read by reflection; any reflection failure becomes an
        // AssertionError, which fails the test without a checked exception.
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
