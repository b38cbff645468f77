/*
 * Shows the card's front and back images in a flipper that toggles when tapped, along with its
 * registration number, expiry, issuer, support number and last sync time. The views are built once
 * in onCreateView from the host activity's card and core data. A swipe asks the host to refresh
 * card data, and the spinner stays up until the completion broadcast arrives. The receiver then
 * reloads the card from the card database and redraws it, or leaves for the dashboard if the card
 * is missing or no longer active. The receiver is registered only between onStart and onStop.
 */
package app.card.tabs;

import app.storage.facade.CardUpdater;
import app.cards.util.CardUtils;
import app.cards.util.DateUtils2;
import app.cards.util.DialogUtils;
import app.cards.util.HexUtils;
import app.cards.util.Navigator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.DisplayCardActivity;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.CardStatus;
import android.rpl.skillswallet.models.Card;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import rpl.vircarda.R;

public class ShowCardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Given to the error dialogs in onCreateView, so closing one opens the dashboard.
     */
    final DialogInterface.OnDismissListener dismissListener = di -> onDismissed(di);
    Card card;
    ImageView frontImageView;
    ImageView backImageView;
    ViewFlipper flipper;
    private DisplayCardActivity activity;
    private CardProvider cardHost;

    private TextView schemeNumberView;
    private TextView expiresLabel;
    private TextView expiryDateView;
    private TextView issuedByView;
    private TextView issuedByLabel;
    private TextView lastSyncView;
    private TextView supportNumberView;
    private TextView supportTitleView;
    private SwipeRefreshLayout swipeRefresh;
    private String logTag = "TabCard";

    private final int backgroundColor = 0xFFFBFBFB;

    /**
     * Listens only between onStart and onStop, so a refresh that completes while the tab is
     * stopped is not redrawn here.
     */
    ShowCardRefreshReceiver refreshReceiver = new ShowCardRefreshReceiver();

    private void openDashboard() {

        startActivity(new Intent(getActivity(), DashboardActivity.class));

    }


    /**
     * Must run before showCardDetails, which writes to every view it looks up.
     */
    private void bindCardViews(View view, Card card) {

        schemeNumberView = view.findViewById(R.id.txtDisplaySchemeNumber);
        expiresLabel = view.findViewById(R.id.titleExpires);
        expiryDateView = view.findViewById(R.id.txtDisplayCardExpiryDate);
        issuedByLabel = view.findViewById(R.id.titleIssuedBy);
        issuedByView = view.findViewById(R.id.txtDisplayCardIssuedBy);
        lastSyncView = view.findViewById(R.id.txtDisplayCardLastSync);
        supportNumberView = view.findViewById(R.id.txtSupportNumber);
        supportTitleView = view.findViewById(R.id.txtTelephoneSupportTitle);

    }

    private void onDismissed(DialogInterface dialog) {
        openDashboard();
    }

    private void onFlipIconClicked(View view) {
        // Forwards the icon tap to the flipper's own click listener, so both taps take the same
        // path to showNext.
        flipper.callOnClick();
    }

    private void onFlipperClicked(View view) {
        flipper.showNext();
    }

    private void callSupportNumber(String supportNumber, View view) {
        Navigator.dialPhone(getActivity(), supportNumber);
    }


    private void refreshCard() {

        // Reloads the card by the host activity's serial number instead of reusing the card field,
        // so the redraw shows the data the refresh just stored.
        Card card = CardUpdater.CardDb.getCard(((DisplayCardActivity) getActivity()).serialNumber, true, false, false);

        // A card that has been removed or is no longer active is not redrawn; the user is sent to
        // the dashboard with a short message.
        if (card == null || card.CardState != CardStatus.ACTIVE) {

            DialogUtils.showToast(this.getActivity(), "Card is no longer active.", false);
            Navigator.openDashboard(this.getActivity());
            return;

        }

        // The stored front and back renders are turned into bitmaps by HexUtils.toBitmap before
        // being drawn.
        showCardImages(HexUtils.toBitmap(card.CardRenderFront), HexUtils.toBitmap(card.CardRenderBack));
        showCardDetails(card);


    }

    private void registerRefreshReceiver() {

        IntentFilter filter = new IntentFilter("BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(refreshReceiver, filter);

    }

    private void showCardImages(Bitmap cardImageFront, Bitmap cardImageBack) {
        // A null bitmap leaves the image already in that view, so a side that fails to decode
        // keeps its earlier render.
        if (cardImageFront != null) {
            cardImageFront = CardUtils.applyRoundedCorners(cardImageFront, Color.BLACK, Color.WHITE);
            frontImageView.setImageBitmap(cardImageFront);
        }

        if (cardImageBack != null) {
            cardImageBack = CardUtils.applyRoundedCorners(cardImageBack, Color.BLACK, Color.WHITE);
            backImageView.setImageBitmap(cardImageBack);
        }
    }


    private void showCardDetails(Card card) {

        // The registration number, expiry and issuer come from the host's core data, while the
        // support number and sync time come from the card passed in.
        CardDetails cardDetails = cardHost.getCoreData();
        schemeNumberView.setText(cardDetails.registrationNo);
        String supportNumber = card.getSchemeInfo().supportNumber;

        // Show/hide and populate the support number
        if (supportNumber == null || supportNumber.length() == 0) {
            supportNumberView.setVisibility(View.GONE);
            supportTitleView.setVisibility(View.GONE);
        } else {
            supportNumberView.setClickable(true);
            supportNumberView.setOnClickListener(view -> callSupportNumber(supportNumber, view));
            supportNumberView.setText(supportNumber);
            // Shown again, as a refresh may supply a number the first draw hid.
            supportNumberView.setVisibility(View.VISIBLE);
            supportTitleView.setVisibility(View.VISIBLE);

        }

        // Show card expiry or hide if card does not expire
        if (cardDetails.expiryDate.endsWith("9999")) {
            expiresLabel.setVisibility(View.GONE);
            expiryDateView.setVisibility(View.GONE);

        } else {
            String dateStr = DateUtils2.formatDate(cardDetails.expiryDate, "dd MMM yyyy");
            expiryDateView.setText(dateStr);
            expiresLabel.setVisibility(View.VISIBLE);
            expiryDateView.setVisibility(View.VISIBLE);
        }

        // Show issued by or hide if issued by empty
        if (TextUtils.isEmpty(cardDetails.issuedBy)) {
            issuedByLabel.setVisibility(View.GONE);
            issuedByView.setVisibility(View.GONE);

        } else {
            issuedByView.setText(cardDetails.issuedBy);
            issuedByLabel.setVisibility(View.VISIBLE);
            issuedByView.setVisibility(View.VISIBLE);
        }

        // Show last synced date
        String dateStr = DateUtils2.formatMillis(card.cardDataLastUpdatedMilliSecs, "dd MMM yyyy  HH:mm:ss");
        lastSyncView.setText(dateStr);

    }

    private void unregisterRefreshReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }


    @Override
    public void onStart() {
        super.onStart();
        registerRefreshReceiver();
        Log.d(logTag, "onStart done");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterRefreshReceiver();
    }

    @Override
    public void onRefresh() {
        // Only starts the refresh in the host. The spinner is cleared by the receiver when the
        // completion broadcast arrives.
        activity.refreshCardData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        View view = inflater.inflate(R.layout.tab_fragment_show_card, container, false);

        // The same host activity serves as both the activity and the card provider.
        activity = (DisplayCardActivity) getActivity();
        cardHost = (DisplayCardActivity) getActivity();

        // Shared card data from the host activity may be missing
        if (activity == null || cardHost == null || cardHost.getCoreData() == null) {
            com.raygun.raygun4android.RaygunClient.send(new Exception("Shared card data exposed by DisplayCardActivity is not accessible from the Show Card tab"));
            DialogUtils.showDismissDialog(getActivity(), "Error", "Not currently able to show this card.", dismissListener);

            // Returning here leaves the swipe layout and card views unset, which the receiver's
            // null check covers.
            return view;
        }

        ImageView flipIcon = view.findViewById(R.id.show_card_flip_icon);
        flipIcon.setClickable(true);
        flipIcon.setOnClickListener(clickedView -> onFlipIconClicked(clickedView));

        swipeRefresh = view.findViewById(R.id.display_card_swipe_refresh_card);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED, Color.CYAN);
        swipeRefresh.setDistanceToTriggerSync(20);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        // swipeRefresh is already set up at this point, so the receiver acts on broadcasts even
        // when this check returns early.
        card = cardHost.getCard();
        if (card == null) {

            AppMain.getInstance().logError("Update card failed. Card appID from sharedCardData bundle not found in db.", null);
            DialogUtils.showDismissDialog(getActivity(), "Error", "An unexpected error has occurred. Your error has been reported", dismissListener);

            return view;
        }

        flipper = view.findViewById(R.id.flipper_show_card);

        // The grow and shrink animations make each showNext look like a card flip around its
        // middle.
        Animation in = AnimationUtils.loadAnimation(AppMain.getInstance(), R.anim.grow_from_middle);
        flipper.setInAnimation(in);

        Animation out = AnimationUtils.loadAnimation(AppMain.getInstance(), R.anim.shrink_to_middle);
        flipper.setOutAnimation(out);

        // Each tap on the flipper moves to the other child, toggling between the front and back
        // images.
        flipper.setOnClickListener(clickView -> onFlipperClicked(clickView));
        frontImageView = view.findViewById(R.id.img_show_card_front);
        backImageView = view.findViewById(R.id.img_show_card_back);
        // The first draw uses the card from the host; later redraws reload it in refreshCard.
        showCardImages(HexUtils.toBitmap(card.CardRenderFront), HexUtils.toBitmap(card.CardRenderBack));
        bindCardViews(view, card);
        showCardDetails(card);

        Log.d(logTag, "onCreate done");
        return view;
    }

    private class ShowCardRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED":
                    // Nothing was set up when onCreateView returned early for missing card data.
                    if (swipeRefresh == null) {
                        break;
                    }
                    // A missing Success extra counts as success. The spinner is cleared whether or
                    // not the card is redrawn.
                    if (intent.getBooleanExtra("Success", true)) {
                        refreshCard();
                    }
                    swipeRefresh.setRefreshing(false);
                    break;
            }

        }
    }

}
