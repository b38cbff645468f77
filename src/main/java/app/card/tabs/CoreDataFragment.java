/*
 * Shows the core details of the card held by the host DisplayCardActivity in one tab, and reloads
 * them when a pull-to-refresh finishes. onCreateView first checks that the host's core data
 * exists. If it does, it wires the swipe layout, looks up the views and fills them. If it does
 * not, it reports the problem and shows a dialog whose dismissal opens the dashboard in a fresh
 * task. A pull asks the activity to refresh, and a receiver registered between onStart and onStop
 * catches the completion broadcast, refills the views on success and stops the spinner.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cards.util.DateUtils2;
import app.cards.util.DialogUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raygun.raygun4android.RaygunClient;

import rpl.vircarda.R;

import uk.co.referencepoint.android.smartcard.sdk.common.CustomField;

public class CoreDataFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String logTag = "TabCore";

    /**
     * cardProvider and activity hold the same host object, cast twice: one reference is used for
     * data reads, the other for refreshCardData.
     */
    private CardProvider cardProvider;
    private DisplayCardActivity activity;

    private SwipeRefreshLayout swipeRefresh;

    TextView issuedToView;

    private LinearLayout issuedByRow;
    TextView issuedByView;
    TextView schemeRegNoView;
    TextView expiresView;
    TextView cardTypeView;
    TextView issuedDateView;
    TextView serialNoView;
    LinearLayout expiryRow;
    LinearLayout cardTypeRow;
    LinearLayout issuedDateRow;
    private LinearLayout customFieldsContainer;

    /**
     * Attached only to the missing-data error dialog from onCreateView; dismissing that dialog
     * leaves this card for the dashboard.
     */
    final DialogInterface.OnDismissListener dismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    returnToDashboard();
                }
            };

    /**
     * Reads the host's core data afresh on each call, so a refresh shows the latest values.
     * findViews must have run first, or the view fields are still null.
     */
    private void populateCardData() {
        final CardDetails coreData = cardProvider.getCoreData();

        // The three parts are joined with single spaces, and a null part appears as the text
        // "null" through string concatenation.
        issuedToView.setText(coreData.getTitle() + " " + coreData.firstName + " " + coreData.surname);
        // Each row is shown again when a refresh gives it a value, since a refresh reuses the rows.
        if (!TextUtils.isEmpty(coreData.issuedBy)) {
            issuedByView.setText(coreData.issuedBy);
            issuedByRow.setVisibility(View.VISIBLE);
        } else {
            issuedByRow.setVisibility(View.GONE);
        }
        schemeRegNoView.setText(coreData.registrationNo);
        // The expiry text is set even when the row is hidden below, so expiresView always holds
        // the latest formatted value.
        expiresView.setText(DateUtils2.formatDate(coreData.expiryDate, "dd MMM yyyy"));
        serialNoView.setText(coreData.serialNo);
        if (coreData.issuedDate != null && coreData.issuedDate.length() > 0) {
            issuedDateView.setText(DateUtils2.formatDate(coreData.issuedDate, "dd MMM yyyy"));
            issuedDateRow.setVisibility(View.VISIBLE);
        } else {
            issuedDateRow.setVisibility(View.GONE);
        }

        // Only the ending is checked, so any expiry string ending in 9999 counts as no expiry.
        // expiryDate must not be null here because endsWith is called on it directly.
        if (coreData.expiryDate.endsWith("9999")) {
            // no expiry date means there's no date to show
            expiryRow.setVisibility(View.GONE);
        } else {
            expiryRow.setVisibility(View.VISIBLE);
        }

        if (coreData.type != null && coreData.type.length() > 0) {
            cardTypeView.setText(coreData.type);
            cardTypeRow.setVisibility(View.VISIBLE);
        } else {
            cardTypeRow.setVisibility(View.GONE);
        }

        // The old custom field rows are removed first, so a refresh replaces the rows instead of
        // appending duplicates.
        customFieldsContainer.removeAllViews();
        // customFields must not be null. An empty list leaves the container empty.
        for (final CustomField customField : coreData.customFields) {
            customFieldsContainer.addView(createCustomFieldView(customField));
        }
    }

    /**
     * Builds one label/value row, and the label gets a trailing colon; for example, the name Grade
     * shows as "Grade:". If inflation or the view lookup throws, the error is sent to Raygun and
     * null is returned to populateCardData.
     */
    private View createCustomFieldView(CustomField customField) {
        View fieldView = null;
        try {
            final LayoutInflater inflater = this.getActivity().getLayoutInflater();
            // Because the parent is null, the layout root's XML layout parameters are not kept
            // when the row is inflated.
            fieldView = inflater.inflate(R.layout.core_data_custom_field, null);

            final TextView label = fieldView.findViewById(R.id.txtCustomFieldLabel);
            final TextView value = fieldView.findViewById(R.id.txtCustomFieldValue);

            label.setText(String.format("%s:", customField.name));
            value.setText(customField.value);
        } catch (Exception anyE) {
            RaygunClient.send(new Throwable("Exception thrown while inflating layout core_data_custom_field for a custom field"));
        }
        return fieldView;
    }

    /**
     * Caches every view that populateCardData writes to. It must run once for each created view
     * before the first fill.
     */
    private void findViews(View fragmentView) {
        issuedToView = fragmentView.findViewById(R.id.core_data_issued_to);
        issuedByRow = fragmentView.findViewById(R.id.ll_core_data_issued_by);
        issuedByView = fragmentView.findViewById(R.id.core_data_issued_by);
        schemeRegNoView = fragmentView.findViewById(R.id.core_data_scheme_reg_no);
        expiresView = fragmentView.findViewById(R.id.core_data_expires);
        cardTypeView = fragmentView.findViewById(R.id.core_data_card_type);
        issuedDateView = fragmentView.findViewById(R.id.core_data_issued_date);
        serialNoView = fragmentView.findViewById(R.id.core_data_serial_no);
        expiryRow = fragmentView.findViewById(R.id.core_data_expiry_row);
        cardTypeRow = fragmentView.findViewById(R.id.core_data_card_type_row);
        issuedDateRow = fragmentView.findViewById(R.id.core_data_issued_date_row);
        customFieldsContainer = fragmentView.findViewById(R.id.core_data_custom_fields_container);
    }

    /**
     * NEW_TASK and CLEAR_TASK are distinct bits, so + gives the same value as |. Together they
     * start the dashboard as the root of a fresh task and clear this card screen from it.
     */
    private void returnToDashboard() {
        Intent intentDashboard = new Intent(this.getActivity(), DashboardActivity.class);
        intentDashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intentDashboard);
    }

    /**
     * A single receiver instance for each fragment, so the unregister call in onStop removes
     * exactly what onStart registered.
     */
    CoreDataRefreshReceiver refreshReceiver = new CoreDataRefreshReceiver();

    private void registerRefreshReceiver() {
        // This action string must match both the sender's broadcast and the case in
        // CoreDataRefreshReceiver.
        IntentFilter refreshIntentFilter = new IntentFilter("BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED");

        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(refreshReceiver, refreshIntentFilter);
    }

    private void unregisterRefreshReceiver() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(refreshReceiver);
    }

    /*--Event Handlers----------------------------------------------------------------------------*/

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregistration in onStop so that the receiver is never registered twice.
        registerRefreshReceiver();
    }

    /**
     * Completion broadcasts sent while the fragment is stopped are not received.
     */
    @Override public void onStop() {
        super.onStop();

        unregisterRefreshReceiver();
    }

    @Override
    public void onRefresh() {
        // This only starts the refresh. The spinner is switched off in this fragment only when the
        // receiver gets the completion broadcast.
        activity.refreshCardData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");

        View fragmentView = inflater.inflate(R.layout.tab_fragment_core_data, container, false);

        // The host must be a DisplayCardActivity; any other host makes the cast throw
        // ClassCastException.
        activity = (DisplayCardActivity) this.getActivity();
        cardProvider = (DisplayCardActivity) this.getActivity();

        // When this check fails, findViews and populateCardData are skipped, so swipeRefresh and
        // every view field stay null.
        if (activity == null || cardProvider == null || cardProvider.getCoreData() == null) {
            // the card data shared by the hosting activity is not available
            RaygunClient.send(new Exception("Shared card data exposed by DisplayCardActivity is not accessible from the Core Data tab"));
            DialogUtils.showDismissDialog(this.getActivity(), "Error", "Not currently able to show data for this card.",
                    dismissListener);
        } else {
            swipeRefresh = fragmentView.findViewById(R.id.display_card_swipe_refresh_core_data);

            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED,
                    Color.CYAN);

            // A pull of 20 dips starts a refresh.
            swipeRefresh.setDistanceToTriggerSync(20);// in dips
            swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

            findViews(fragmentView);

            populateCardData();

            Log.d(logTag, "onCreate done");
        }

        return fragmentView;
    }

    private class CoreDataRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The filter admits only this action, so the single case is the only one reached.
            switch (action) {
                case "BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED":
                    // Nothing was set up when onCreateView returned early for missing card data.
                    if (swipeRefresh == null) {
                        break;
                    }
                    // A missing Success extra counts as success, so the views are refilled in that
                    // case. A false value keeps the old values, and the spinner stops either way.
                    if (intent.getBooleanExtra("Success", true)) {
                        populateCardData();
                    }
                    swipeRefresh.setRefreshing(false);
                    break;
            }
        }
    }
}
