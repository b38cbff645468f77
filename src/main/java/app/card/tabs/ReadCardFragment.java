/*
 * Shows the card as a QR code for a reader to scan and keeps that code fresh. Each regeneration
 * stamps the shared read content with the current time and a new id, primes it with the card's
 * scheme id, encodes it off the main thread, then sets the image on the main thread. The first
 * successful draw after onStart starts a 30-second repeating timer. A tap, a swipe or a completed
 * card-data broadcast also regenerate the code, and onStop cancels both the timer and the
 * receiver. Two touch buttons resize the code in steps of 5, and the step is kept in preferences.
 */
package app.card.tabs;

import app.cards.util.EnvUtils;
import app.cards.util.IdGenerator;
import app.contact.QrCodeEncoder;

import android.annotation.SuppressLint;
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
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.models.QRCodeCardReadContent;
import android.rpl.skillswallet.models.Scheme;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;

import app.storage.facade.CardUpdater;
import app.cards.util.DialogUtils;

import rpl.vircarda.R;

import timber.log.Timber;

public class ReadCardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    /**
     * Zoom range in dp. Slider progress 0 maps to minSize and 100 maps to maxSize, while
     * defaultSize only sets the size of the encoded bitmap.
     */
    private static int minSize = 100;
    private static int defaultSize = 200;
    private static int maxSize = 300;
    /**
     * Passed to the error dialogs in onCreateView, so closing one of them leaves this screen for
     * the dashboard.
     */
    final DialogInterface.OnDismissListener dismissListener = di -> onDismissed(di);
    private DisplayCardActivity activity;
    private CardProvider cardHost;

    private ImageView qrCodeView;
    private ProgressBar zoomSlider;
    private SwipeRefreshLayout swipeRefresh;
    private TextView zoomLargeButton;
    private TextView zoomSmallButton;
    private String logTag = "TabQR";
    /**
     * The last string encoded into the QR code; it is replaced on every regeneration.
     */
    private String qrData;
    /**
     * Non-null only while auto-refresh is scheduled. stopAutoRefresh nulls it so that a new timer
     * can be created.
     */
    private Timer refreshTimer;
    private QRCodeCardReadContent readContent;

    /**
     * Registered in onStart and unregistered in onStop, so refresh broadcasts reach this tab only
     * while it is started.
     */
    ReadCardRefreshReceiver refreshReceiver = new ReadCardRefreshReceiver();

    /**
     * Convert a DP size to pixels on this device.
     *
     * @param dp DP size to be converted.
     * @return Pixel size for this device.
     */
    private int dpToPx(int dp) {

        // For example, 200 dp at a density of 1.5 gives round(300.0) = 300 px.
        int px = Math.round(dp * getResources().getDisplayMetrics().density);

        return px;
    }

    private Bitmap createQrBitmap() throws Exception {

        Bitmap bitmap = null;
        int size;

        // Happens when onCreateView returned early and never built the content. The exception
        // reaches onError in refreshQrCode, which stops auto-refresh.
        if (readContent == null) throw new Exception();

        // Stamp the content with the current time and a fresh id
        readContent.ts = String.valueOf(System.currentTimeMillis());
        readContent.id = IdGenerator.newId();
        // prime is called after ts and id are set, so the primed string carries the new stamp. The
        // scheme id is read from the host's card on every call.
        this.qrData = this.readContent.prime(cardHost.getCard().schemeID);

        Timber.tag(logTag).d("getDisplayMetrics");
        // The bitmap is always encoded at defaultSize. The size on screen comes from the layout
        // params set by applyZoom.
        size = dpToPx(defaultSize);

        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(
                this.qrData, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), size);

        Timber.tag(logTag).d("encode to bitmap");
        bitmap = qrCodeEncoder.encodeAsBitmap();
        Log.d(logTag, "QR code bitmap generation complete");
        return bitmap;
    }

    private void onDismissed(DialogInterface dialog) {
        openDashboard();
    }

    private void openDateSettings(View view) {
        activity.openDateSettings();
    }

    private void onQrCodeClicked(View view) {
        refreshQrCode(false);
    }


    private void openDashboard() {
        // Encoding or a dialog may finish after the host activity has gone, so navigation is
        // skipped in that case.
        if (!EnvUtils.isActivityAlive(activity)) return;
        startActivity(new Intent(this.activity, DashboardActivity.class));
    }

    @SuppressLint("CheckResult")
    private void refreshQrCode(final boolean newTimer) {
        Timber.tag(logTag).d("refreshQRCodeAsync");
        // createQrBitmap runs on an io thread, and the result is delivered on the main thread,
        // where the views may be updated.
        Single.fromCallable(() -> createQrBitmap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, including missing read content, cancels the timer so that a
                        // failing code is not retried every 30 seconds.
                        Timber.tag(logTag).d("refreshQRCodeAsync error");
                        stopAutoRefresh();
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        Timber.tag(logTag).d("refreshQRCodeAsync success");
                        Log.d(logTag, "Updating UI with QR code bitmap received");
                        // The host may be gone by the time encoding finishes; in that case the
                        // bitmap is dropped.
                        if (!EnvUtils.isActivityAlive(activity)) return;
                        qrCodeView.setImageBitmap(bitmap);
                        // Only onStart passes true, so the timer starts once per start, and only
                        // after a first code has been shown.
                        if (newTimer == true) startAutoRefresh();
                    }
                });
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter("BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(refreshReceiver, filter);
    }

    private void applyZoom(int progress) {
        // Progress 50 gives 100 + (50*200)/100 = 200 dp. Progress 33 gives 6600/100 = 66, which is
        // 166 dp, because the integer division runs before Math.round.
        int size = minSize + Math.round((progress * (maxSize - minSize)) / 100);
        ViewGroup.LayoutParams layoutParams = qrCodeView.getLayoutParams();
        layoutParams.width = layoutParams.height = dpToPx(size);
        qrCodeView.setLayoutParams(layoutParams);
    }

    /**
     * Schedule auto-refresh for the QR code every 30 seconds.
     */
    private void startAutoRefresh() {
        // Cancelling any existing timer first keeps at most one schedule running.
        stopAutoRefresh();
        this.refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread. refreshQrCode hands the work to RxJava and
                // delivers the result on the main thread, so no view is touched here.
                refreshQrCode(false);
            }
        }, 30000, 30000);
    }

    /**
     * Stop auto-refresh of the QR code.
     */
    private void stopAutoRefresh() {
        if (this.refreshTimer == null) return;
        this.refreshTimer.cancel();
        this.refreshTimer = null;
    }

    private void unregisterRefreshReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart...");
        // Passing true means the timer is created only once this first draw succeeds. The receiver
        // is registered after the first regeneration has been started.
        refreshQrCode(true);
        registerRefreshReceiver();

        Log.d(logTag, "onStart done");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the timer keeps regeneration from running while the tab is stopped; onStart
        // schedules it again.
        stopAutoRefresh();
        unregisterRefreshReceiver();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press event acts, so one touch changes the zoom once. A stored 98 plus 5 is
        // capped to 100, and a stored 3 minus 5 is raised to 0.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The zoom step is kept under this preference, so it lasts across screens and
            // onCreateView restores it.
            int progress = AppPreferences.getIamPostStatErrorCount(this.getContext());
            if (v == zoomLargeButton) {
                progress += 5;
                progress = Math.min(progress, 100);
            } else {
                progress -= 5;
                progress = Math.max(progress, 0);
            }
            zoomSlider.setProgress(progress);
            applyZoom(progress);
            AppPreferences.setIamPostStatErrorCount(this.getContext(), progress);
        }
        // Returns true for every event, consuming the touch on both buttons.
        return true;
    }

    @Override
    public void onRefresh() {
        refreshQrCode(false);
        // The spinner is cleared at once because this regeneration is local and asynchronous and
        // waits for no card-data refresh.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(logTag, "onCreate ReadCard fragment...");
        View view = inflater.inflate(R.layout.tab_fragment_read_card, container, false);

        // The same host activity serves as both the activity and the card provider.
        activity = (DisplayCardActivity) getActivity();
        cardHost = (DisplayCardActivity) getActivity();

        // Shared card data from the host activity may be missing
        if (activity == null || cardHost == null || cardHost.getCoreData() == null) {

            com.raygun.raygun4android.RaygunClient.send(new Exception("Shared card data exposed by DisplayCardActivity is not accessible from the Read Card tab"));
            DialogUtils.showDismissDialog(getActivity(), "Error", "Not currently able to show this card.", dismissListener);

            // Returning here leaves the QR view, swipe layout, zoom controls and read content
            // unset. createQrBitmap and the receiver check for this.
            return view;
        }


        swipeRefresh = view.findViewById(R.id.display_card_swipe_refresh_read_card);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED, Color.CYAN);
        swipeRefresh.setDistanceToTriggerSync(20);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        // The time-difference warning and its date-settings button are shown only when
        // AppPreferences.initialised is set.
        if (AppPreferences.initialised) {
            LinearLayout llTimeDiffWarning = view.findViewById(R.id.llTimeDiffWarning);
            Button btnGotoDateSettings = view.findViewById(R.id.btnGotoMyDateSettings);
            btnGotoDateSettings.setOnClickListener(clickedView -> openDateSettings(clickedView));
            llTimeDiffWarning.setVisibility(View.VISIBLE);
        }

        qrCodeView = view.findViewById(R.id.card_qrcode);
        qrCodeView.setOnClickListener(clickedView -> onQrCodeClicked(clickedView));

        // Built once for each view creation; every later QR regeneration restamps this same
        // object.
        readContent = new QRCodeCardReadContent(cardHost.getCard());
        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(cardHost.getSchemeId());
        // The scheme message is shown only when the scheme is found and its HTML is not empty;
        // otherwise its container keeps the visibility from the layout.
        if (scheme != null && !TextUtils.isEmpty(scheme.qRCodeDisplayMessageHTML)) {

            TextView qrMessageView = view.findViewById(R.id.txtQRSchemeReaderMsg);
            qrMessageView.setText(Html.fromHtml(scheme.qRCodeDisplayMessageHTML));
            qrMessageView.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
            view.findViewById(R.id.llQRSchemeReaderMsg).setVisibility(View.VISIBLE);

        }

        zoomSlider = view.findViewById(R.id.card_qrcode_slider);
        // Restores the saved zoom step, so both the slider and the QR size match the last setting.
        int progress = AppPreferences.getIamPostStatErrorCount(this.getContext());
        zoomSlider.setProgress(progress);
        applyZoom(progress);

        zoomLargeButton = view.findViewById(R.id.txtResizeLarge);
        zoomLargeButton.setOnTouchListener(this);
        zoomSmallButton = view.findViewById(R.id.txtResizeSmall);
        zoomSmallButton.setOnTouchListener(this);

        Log.d(logTag, "onCreate ReadCard done");
        return view;
    }

    private class ReadCardRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the card-data-refresh-completed action is handled, which matches the filter in
            // registerRefreshReceiver.
            switch (intent.getAction()) {
                case "BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED":
                    // Nothing was set up when onCreateView returned early for missing card data.
                    if (swipeRefresh == null) {
                        break;
                    }

                    // A missing Success extra counts as success. On failure the old code stays,
                    // but the spinner is still stopped.
                    if (intent.getBooleanExtra("Success", true)) {
                        refreshQrCode(false);
                    }
                    swipeRefresh.setRefreshing(false);

                    break;
            }
        }
    }
}
