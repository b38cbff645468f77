/*
 * Shows the stored card swipes in a pull-to-refresh list and reloads them after a background
 * refresh task finishes. onCreate sets the layout and builds the views, and loadCursorAdapter
 * fetches a swipe cursor and binds it to the list through a SimpleCursorAdapter whose view binder
 * is bindSwipeColumn. A pull registers SwipeCompletedReceiver before starting the refresh task.
 * The task's completion broadcast unregisters the receiver, reloads the adapter and stops the
 * spinner. The cursor field is shared between each load and onDestroy, which closes the last one.
 */
package android.rpl.skillswallet.activities;

import app.storage.facade.CardUpdater;
import app.cards.util.DateUtils2;
import app.cards.util.HexUtils;
import app.cards.util.Navigator;
import app.cards.util.SwipeTaskStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Date;

import rpl.vircarda.R;

public class CardReadActivity extends AppCompatActivity {

    private ListView cardListView;
    private SimpleCursorAdapter cardAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    SwipeCompletedReceiver swipeCompletedReceiver = new SwipeCompletedReceiver();

    private String TAG = "CardReadActivity";


    /**
     * Columns pair by position with toViewIds, so SwipeTime feeds both the date and the time view,
     * longitude and latitude both feed the map link, and Icon and SchemeURL both feed the scheme
     * icon; bindSwipeColumn has to tell these duplicates apart.
     */
    private String fromColumns[] = {
            "SwipeTime",
            "SwipeTime",
            "readerName",
            "longitude",
            "latitude",
            "Icon", //returns an icon
            "SchemeURL"
    };

    // List of view Ids to which column data should be bound
    private int toViewIds[] = {
            R.id.swipe_last_swipe_date, //for date column
            R.id.swipe_last_swipe_time, //for time column
            R.id.swipe_reader_name,
            R.id.swipe_map_link,
            R.id.swipe_map_link,
            R.id.swipe_scheme_icon,
            R.id.swipe_scheme_icon
    };

    /**
     * Holds the cursor last returned for the list; it is passed back in on each reload and closed
     * in onDestroy.
     */
    Cursor cursor = null;

    private void initViews() {

        //find the ListView
        cardListView = findViewById(R.id.listCardSwipes);

        //set the empty card reads layout as the view that should be displayed when
        // list view is empty (e.g. no card reads)
        cardListView.setEmptyView(findViewById(R.id.empty_card_read_list));

        // Needs cardListView to be found first, since the new adapter is attached to it.
        loadCursorAdapter();

        //find SwipeRefreshView
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        //assign on refresh listener to the swipe refresh view, so we get notified when the
        //user refreshes the list
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());
    }

    /**
     * When the user triggers a refresh to the card swipes list
     */
    private void onRefresh() {
        refreshSwipes();
    }

    /**
     * The query puts latitude first and longitude second, separated by a comma, and the intent
     * goes to whatever app handles ACTION_VIEW for that URL.
     */
    private void openMap(double latitude, double longitude, View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=" + String.valueOf(latitude) + "," + String.valueOf(longitude)));
        startActivity(i);
    }

    /**
     * Returning true tells SimpleCursorAdapter the view is handled; returning false lets it apply
     * its default text or image binding. columnIndex is the cursor's column index, not the
     * position in fromColumns.
     */
    private boolean bindSwipeColumn(View view, Cursor cursor, int columnIndex) {
        final int col = columnIndex;
        Log.d("SWIPE_COL", String.valueOf(col));
        // Both date views arrive here with the same value, read as epoch milliseconds; the view id
        // picks the pattern, so one timestamp shows as day-month-year in the date view and
        // hours:minutes:seconds in the time view.
        if (columnIndex == 1 || columnIndex == 2) {
            Long swipeDate = cursor.getLong(col);
            TextView text = (TextView) view;
            text.setText(DateUtils2.formatDate(new Date(swipeDate), text.getId() == R.id.swipe_last_swipe_date ? "dd-MM-yyyy" : "HH:mm:ss"));
            return true;
        }
        else if (columnIndex == 4) {
            TextView text = (TextView) view;
            text.setText("Read By: " + cursor.getString(columnIndex));

            return true;
        }

        else if (columnIndex == 5) {
            Log.d(TAG, "col_bind: 5");
            // The column after this one is read as latitude here, so the whole coordinate pair is
            // handled in this single call.
            final double longitude = cursor.getDouble(columnIndex);
            final double latitude = cursor.getDouble(columnIndex + 1);
            TextView link = (TextView) view;

            // Either coordinate being exactly zero counts as no location, e.g. longitude 0.0 with
            // latitude 51.5 hides the link; GONE also removes its space from the row.
            if(longitude == 0 || latitude == 0 )
            {
                link.setVisibility(View.GONE);
            }
            else
            {
                link.setVisibility(View.VISIBLE);
                // The lambda captures this row's coordinates, and a recycled row has its listener
                // replaced on the next bind.
                link.setOnClickListener((v) ->
                {
                    openMap(latitude, longitude, v);
                });
                link.setText("Map");
            }

            return true;

        }

        else if(columnIndex == 6)
        {
            // Consumes the latitude column, already used by the branch above, so the default
            // binder does not overwrite the "Map" text on the shared link view.
            Log.d(TAG, "col_bind: 6");
            return true;
        }

        else if (columnIndex == 7) {
            ImageView imageView = (ImageView) view;
            if (imageView == null) return true;

            String iconHex = cursor.getString(col); //will return an icon (hex)
            final String schemeUrl = cursor.getString(col + 1);

            // An empty or null icon hides the view and skips decoding.
            if (TextUtils.isEmpty(iconHex)) {
                imageView.setVisibility(View.GONE);
                return true;
            }

            // The hex text is turned into bytes and then into a bitmap by HexUtils.
            byte[] schemeIconBytes = HexUtils.decode(iconHex);
            Bitmap schemeIcon = HexUtils.toBitmap(schemeIconBytes);

            // Update the icon image view and open the scheme url when it is clicked. Rows are
            // recycled, so the view is shown again and a previous row's click is dropped.
            imageView.setImageBitmap(schemeIcon);
            imageView.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(schemeUrl)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSchemeUrl(schemeUrl);
                    }
                });
            } else {
                imageView.setOnClickListener(null);
            }

            return true;
        }
        else if (columnIndex == 8) {
            // Consumes the scheme URL column, already read by the icon branch, so the default
            // binder does not touch the shared icon view.
            return true;
        }

        // Any other column falls back to SimpleCursorAdapter's default binding.
        return false;
    }

    /**
     * Open the scheme's url.
     *
     * @param schemeUrl The url to be shown.
     */
    private void openSchemeUrl(String schemeUrl) {
        Navigator.openUrl(this, schemeUrl);
    }


    private void loadCursorAdapter() {
        // The previous cursor is passed in along with the context, and the returned cursor
        // replaces the field.
        cursor = CardUpdater.SwipeDb.getSwipesCursor(this, cursor);

        // A fresh adapter is built on every load, including after each refresh; flags of 0
        // register no content observer, so the list changes only when this method runs again.
        cardAdapter = new SimpleCursorAdapter(this,
                R.layout.listitem_card_read_info,
                cursor,
                fromColumns,
                toViewIds, 0);


        cardAdapter.setViewBinder((view, cursor, columnIndex) ->
        {
            return bindSwipeColumn(view, cursor, columnIndex);
        });

        cardListView.setAdapter(cardAdapter);
    }


    private void registerSwipeReceiver()
    {
        // Must match the action the refresh task broadcasts on completion; onReceive checks the
        // same string.
        IntentFilter swipeRefreshFilter = new IntentFilter("BROADCAST_ACTION_SWIPE_REFRESH_TASK_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(swipeCompletedReceiver, swipeRefreshFilter);
    }

    private void unregisterSwipeReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(swipeCompletedReceiver);
    }

    private void refreshSwipes()
    {
        // Registered before the task starts so that a fast completion broadcast is not missed.
        registerSwipeReceiver();
        SwipeTaskStarter.start(this);
    }

    private class SwipeCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "BROADCAST_ACTION_SWIPE_REFRESH_TASK_COMPLETED")
            {
                // Unregistering first makes each refresh a one-shot registration, which the next
                // pull repeats.
                unregisterSwipeReceiver();
                loadCursorAdapter();
                // Stops the pull-to-refresh spinner that the layout started on the gesture.
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_reads);
        // The layout must be set first so that initViews can find its views.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // A refresh still running no longer reaches this screen.
        unregisterSwipeReceiver();
        if (cursor != null)
        {
            try {
                // A failure to close is only printed, so super.onDestroy still runs.
                cursor.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
