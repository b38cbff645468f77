/*
 * Lists the card's qualifications from the host DisplayCardActivity in a tab, rebuilding the list
 * on each resume and after each successful pull-to-refresh. onCreateView wires the swipe layout
 * before it checks the host's data. listView is found only when that data is present, and
 * populateList does nothing while it is null. A receiver registered from onStart to onStop catches
 * the refresh-completed local broadcast, refills the list and stops the spinner. A missing-data
 * dialog sends the user to the dashboard when it is dismissed.
 */
package app.card.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.DisplayCardActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.adapters.CscsQualificationAdapter;
import app.cards.util.DialogUtils;
import app.cards.util.EnvUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raygun.raygun4android.RaygunClient;

import java.util.ArrayList;

import rpl.vircarda.R;

public class QualificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String logTag = "TabQuals";

    private CardProvider cardProvider;
    private DisplayCardActivity activity;

    private ListView listView;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Forwards to onDismissed. It is used only by the missing-data dialog in onCreateView.
     */
    final DialogInterface.OnDismissListener dismissListener =
            dialog -> onDismissed(dialog);

    private void onDismissed(DialogInterface dialog) {
        returnToDashboard();
    }

    private void returnToDashboard() {

        // No navigation happens unless EnvUtils reports the host activity as alive.
        if(!EnvUtils.isActivityAlive(activity)) {
            return;
        }

        Intent intentDashboard = new Intent(activity, DashboardActivity.class);
        // The flags are distinct bits, so + acts as |. The dashboard becomes the root of a new
        // task, and the old task is cleared.
        intentDashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intentDashboard);
    }

    QualsRefreshReceiver refreshReceiver = new QualsRefreshReceiver();

    private void registerRefreshReceiver() {
        IntentFilter refreshIntentFilter =
                new IntentFilter("BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED");

        // Uses the activity field set in onCreateView, which the fragment lifecycle runs before
        // onStart.
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, refreshIntentFilter);
    }

    /**
     * Each call sets a new adapter over the current list instead of updating the old one. Without
     * the host's card data listView was never assigned and the error dialog shows, so nothing is
     * listed.
     */
    private void populateList() {
        if (listView == null) {
            return;
        }
        ArrayList<CardItem> qualifications = cardProvider.getQualifications();

        // The adapter is built over the list exactly as the host returns it at this moment.
        CscsQualificationAdapter adapter = new CscsQualificationAdapter(activity, qualifications);
        listView.setAdapter(adapter);
    }

    private void unregisterRefreshReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
    }

    /*--Event Handlers----------------------------------------------------------------------------*/

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every onResume call, not only once when the view is created.
        populateList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop, so each start registers the single receiver instance once.
        registerRefreshReceiver();
    }

    @Override public void onStop() {
        super.onStop();

        unregisterRefreshReceiver();
    }

    @Override
    public void onRefresh() {
        activity.refreshCardData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");

        View fragmentView = inflater.inflate(R.layout.tab_fragment_qualifications, container, false);

        swipeRefresh = fragmentView.findViewById(R.id.display_card_swipe_refresh_quals);

        // The swipe layout is wired before the data check, so pull-to-refresh stays active even
        // while the error dialog is shown.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED,
                Color.CYAN);

        swipeRefresh.setDistanceToTriggerSync(20);// in dips
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        activity = (DisplayCardActivity) this.getActivity();
        // Both casts require a DisplayCardActivity host; any other host throws ClassCastException
        // here.
        cardProvider = (DisplayCardActivity) this.getActivity();

        if (activity == null || cardProvider == null || cardProvider.getCoreData() == null) {
            // the card data shared by the hosting activity is not available
            RaygunClient.send(new Exception("Shared card data exposed by DisplayCardActivity is not accessible from the qualifications tab"));
            DialogUtils.showDismissDialog(this.getActivity(), "Error", "Not currently able to show data for this card.",
                    dismissListener);
        } else {

            // listView is assigned only when the host data is present; populateList lists nothing
            // without it.
            listView = fragmentView.findViewById(R.id.listViewQuals);

            if (listView == null) {
                //This should never happen
                DialogUtils.showToast(activity, "Failed to initialise list", false);
            }

            Log.d(logTag, "onCreate done");
        }

        return fragmentView;
    }

    private class QualsRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED":
                    // Success defaults to true when the extra is missing. Unlike the core tab, no
                    // null check is needed for swipeRefresh, because onCreateView always assigns
                    // it before the data check.
                    if (intent.getBooleanExtra("Success", true)) {
                        populateList();
                    }
                    swipeRefresh.setRefreshing(false);
                    break;
            }
        }
    }

}
