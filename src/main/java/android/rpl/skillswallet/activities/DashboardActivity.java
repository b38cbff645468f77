/*
 * Shows the user's stored cards as one card or as a swipeable carousel, with tiles for the latest
 * in-app message, the last card read and a prompt to add a mobile number, all filled from the
 * local database through CardUpdater. Database reads for card images, the last swipe and the
 * message tile run on RxJava io threads, and their results are applied on the main thread. Unless
 * a removal dialog is shown first, onStart begins a chain of background tasks (server
 * reconciliation, card render refresh, expired/cancelled card check, swipe refresh), and the
 * broadcast that ends each task starts the next, all received by one DashboardReceiver. The fields
 * cardCount, cardsChanged and carouselCount record what was drawn. When the database no longer
 * matches them, or a removal dialog is dismissed, the activity relaunches itself in a cleared task
 * instead of patching its views.
 */
package android.rpl.skillswallet.activities;

import app.cards.util.CardIntentUtils;
import app.cards.util.CardUtils;
import app.cards.util.DateUtils2;
import app.cards.util.DialogUtils;
import app.cards.util.EnvUtils;
import app.cards.util.HexUtils;
import app.cards.util.Navigator;
import app.cards.util.RichNotificationIcons;
import app.cards.util.SchemeHelper;
import app.cards.util.SwipeTaskStarter;
import app.storage.facade.CardUpdater;
import app.error.ValidationException;
import app.ui.adapters.CarouselPagerAdapter;
import app.core.data.refresh.IamCallback;
import app.cards.parser.CardDataParser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Telephony;
import android.rpl.skillswallet.backgroundservices.CardDataRenderRefreshTask;
import android.rpl.skillswallet.backgroundservices.CheckExpiredCancelledCardsTask;
import android.rpl.skillswallet.backgroundservices.RenderResourcesRefreshTask;
import android.rpl.skillswallet.backgroundservices.ServerCardReconciliationTask;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.PrefKey;
import android.rpl.skillswallet.global.CardStatus;
import android.rpl.skillswallet.global.RegistrationType;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.CarouselCard;
import android.rpl.skillswallet.models.RPLAccount;
import android.rpl.skillswallet.models.ServerNotification;
import android.rpl.skillswallet.models.Swipe;
import android.rpl.skillswallet.services.IamManager;
import android.rpl.skillswallet.webservices.RegionConfig;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rpl.vircarda.R;
import timber.log.Timber;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Tag for the Timber debug messages; the reconciliation and SMS-inbox logging use their own
     * literal tags.
     */
    private String logTag="VirDash";

    private final int grayColor=0xFF999999;
    private final int whiteColor=0xFFFFFFFF;

    public CarouselPagerAdapter cardPagerAdapter;
    public ViewPager cardCarousel;
    /**
     * Number of cards in the carousel. It stays 0 when zero or one card is shown, and render
     * broadcasts and removal messages use that to tell the carousel apart from the single-card
     * layout.
     */
    int carouselCount=0;
    /**
     * Number of active cards drawn when the dashboard was built. It is set only when there is at
     * least one card, so with an empty dashboard it stays 0 and any new card in the database makes
     * hasPendingChanges true.
     */
    private int cardCount=0;
    /**
     * Set by checkCardsChanged when a carousel card's render changes; the carousel is not patched
     * in place, so the next hasPendingChanges check rebuilds the screen.
     */
    boolean cardsChanged=false;

    /**
     * True from startBackgroundTasks until the swipe refresh broadcast ends the chain; refreshAll
     * uses it to avoid touching cards while a reconciliation is running.
     */
    private boolean refreshInProgress = false;

    /**
     * Random id of the reconciliation this instance started; a completion broadcast carrying any
     * other id, for example from an earlier instance, is ignored.
     */
    String reconciliationTaskId;

    /**
     * Maps a card serial number to the view ids given to its card and image views, so a render
     * update for that serial can find the image to replace.
     */
    Map<String, CardViewIds> cardImageViews = new HashMap<>();

    /**
     * One receiver instance for every action, so a single unregisterReceiver call detaches it from
     * all filters at once.
     */
    DashboardReceiver dashboardReceiver = new DashboardReceiver();

    /**
     * Shared by both removal dialogs; dismissing either one rebuilds the dashboard from the
     * database.
     */
    final DialogInterface.OnDismissListener removalDialogListener = dialog -> onRemovalDialogDismissed(dialog);

    TextView carouselCounter;
    LinearLayout cardMainContainer;
    LinearLayout carouselContainer;LinearLayout singleCardContainer;
    /**
     * Time in ms of the last message fetch. It starts at 0, so the first onStart of each new
     * instance always fetches, because the elapsed time then exceeds the interval.
     */
    private long lastMessageRefresh=0L;


    /**
     * onStart fetches messages only if more than this many ms (one minute) have passed since
     * lastMessageRefresh.
     */
    private static long messageRefreshIntervalMs = 60000L;

    /**
     * Bound only when the fast-load banner is inflated; the expand and collapse helpers that use
     * it are reached only from that banner's listeners.
     */
    TextView readMoreText;

    LinearLayout messagesContainer;
    LinearLayout readActivityContainer, messageTileContainer, mobileNagContainer;

    LinearLayout messageBottomPanel, latestMessageContainer, promoContainer, schemeImageContainer;
    TextView messageNavText, promoText, messageTileTitle, messageTileBody, newMessageBadgeValue;
    RelativeLayout newMessageBadge;

    // Broadcast actions and extras
    private static final String CARD_SERVER_RECONCILIATION_FAILED_NO_AUTH = "SERVER_CARD_RECONCILIATION_FAILED_NO_AUTH";
    /**
     * Action strings the tasks broadcast and the receiver switches on; the public ones are also
     * used as extra keys on the intents sent and received here.
     */
    private static final String CARD_DATA_REFRESH_TASK_COMPLETED = "BROADCAST_ACTION_CARD_DATA_REFRESH_TASK_COMPLETED";
    private static final String CARD_DATA_SERVER_RECONCILIATION_TASK_FCM_COMPLETED = "BROADCAST_ACTION_SERVER_CARD_RECONCILIATION_TASK_FCM_COMPLETED";
    private static final String SWIPE_REFRESH_TASK_COMPLETED = "BROADCAST_ACTION_SWIPE_REFRESH_TASK_COMPLETED";
    /**
     * Extra key holding the serial number of the card whose render was updated; read by the
     * render-updated case of the receiver.
     */
    public static final String CARD_DATA_REFRESH_SERIAL_NUMBER_UPDATED = "CARD_RENDER_SERIAL_NUMBER_UPDATED";
    public static final String CARD_DATA_REFRESH_UPDATED_CARD_RENDERED = "CARD_RENDER_UPDATED";
    public static final String SERVER_CARD_RECONCILIATION_TASK_COMPLETED = "SERVER_CARD_RECONCILIATION_TASK_COMPLETED";
    /**
     * Extra key used both on the intent that starts reconciliation and on its completion
     * broadcast, so the two ids can be compared.
     */
    public static final String SERVER_CARD_RECONCILIATION_TASK_ID = "SERVER_CARD_RECONCILIATION_TASK_ID";
    private static final String CARD_SERVER_RECONCILIATION_STATE_CHANGED = "CARD_STATE_CHANGED";
    private static final String CHECK_EXPIRED_CANCELLED_CARDS_TASK_COMPLETED = "CHECK_EXPIRED_CANCELLED_CARDS_TASK_COMPLETED";


    // EVENT HANDLERS

    private void onNoCardsClick(View v) {

        openAddCard();
    }

    private void onMessagingPromoClick(View v) {

        // Both the promo container and its text open the same page.
        openUrl("https://www.cardwallet.example/messaging");
    }

    private void onFastLoadEmailClick(View v) {

        openEmailApp();
    }

    private void onFastLoadSmsClick(View v) {

        openSmsApp();
    }

    private void onReadMoreDownClick(View fastLoadDownLatout, View fastLoadUpLayout, View fastLoadTexLayout, View v) {

        setExpandedState(fastLoadDownLatout, fastLoadUpLayout, fastLoadTexLayout);
    }

    private void onReadLessClick(View fastLoadDownLatout, View fastLoadUpLayout, View fastLoadTexLayout, View v) {

        setCollapsedState(fastLoadDownLatout, fastLoadUpLayout, fastLoadTexLayout);
    }

    private void onReadMoreToggle(View fastLoadDownLatout, View fastLoadUpLayout, View fastLoadTexLayout, View v) {

        // The down arrow is visible only while the text is collapsed, so its visibility decides
        // which way to toggle.
        if(fastLoadDownLatout.getVisibility() == View.VISIBLE) {
            setExpandedState(fastLoadDownLatout, fastLoadUpLayout, fastLoadTexLayout);
        } else {
            setCollapsedState(fastLoadDownLatout, fastLoadUpLayout, fastLoadTexLayout);
        }
    }

    private void onPromoTextClick(View v) {

        openUrl("https://www.cardwallet.example/messaging");
    }

    private void onRemovalDialogDismissed(DialogInterface dialog) {

        // Relaunches rather than updating views, since the removed cards are still drawn on this
        // screen.
        restartDashboard();
    }

    private void onLatestMessageClick(MessageTileInfo tileInfo, View v) {

        // The tile's notification was captured when the listener was set, so this opens the
        // message shown at that time.
        openMessage(tileInfo.notification.getRequestId());
    }

    private void onMessageTileClick(View v) {

        openMessages();
    }

    private void onReadActivityClick(View v) {

        openCardRead();
    }

    private void onMessageListClick(View v) {

        openMessages();
    }

    private void onMessageCountClick(View v) {

        openMessages();
    }

    private void onAddCardFabClick(View v) {
        openAddCard();
    }

    private void onAskLaterClicked(DialogInterface dialog, int which) {

        //do set "Ask Later" flag. Will be used in mobile nag visibility methods
        AppPreferences.setShowDashboardNag(this, false);

        // Recomputed right away so the nag hides without waiting for the next onStart.
        updateMobileNagVisibility();

        dialog.dismiss();
    }

    private void onNeverAskClicked(DialogInterface dialog, int which) {

        // database flag
        CardUpdater.FlagDb.setBooleanSetting(false, PrefKey.showMobileNag);

        // Unlike Ask Later, which is kept in app preferences, this choice is stored as a database
        // flag; shouldShowMobileNag checks both.
        updateMobileNagVisibility();

        dialog.dismiss();
    }

    /////////////////////////////////////////////////////////////////
    // Async calls
    ////////////////////////////////////////////////////////////////

    @SuppressLint("CheckResult")
    private void loadCardImageAsync(String serialNumber) {

        // Builds the bitmap off the main thread, then applies it on the main thread; there is no
        // error callback here, unlike loadMessageTile.
        io.reactivex.Single.fromCallable(()-> buildCardImageTask(serialNumber))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(cardImageResult -> applyCardImage(cardImageResult));
    }

    private CardImageResult buildCardImageTask(String serialNumber) throws Exception {
        return buildCardImage(serialNumber);
    }

    private void applyCardImage(CardImageResult cardImageResult) {

        // A null result or bitmap leaves the current image unchanged.
        if(cardImageResult != null && cardImageResult.bitmap != null) {
            // The view can be missing when no id pair was stored for this serial, for example on
            // the carousel layout, which never fills cardImageViews.
            ImageView cardImageView = getCardImageView(cardImageResult.serialNumber);
            if(cardImageView == null) {
                return;
            }
            cardImageView.setImageBitmap(cardImageResult.bitmap);
        }
    }

    @SuppressLint("CheckResult")
    private void loadLastSwipeAsync() {

        // Counts and reads swipes on an io thread, then updates the last-read tile on the main
        // thread.
        io.reactivex.Single.fromCallable(()-> fetchLastSwipe())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(swipeSummary -> showLastSwipe(swipeSummary));
    }

    private SwipeSummary fetchLastSwipe() throws Exception {
        return loadLastSwipe();
    }

    @SuppressLint("CheckResult")
    private void loadMessageTile() {

        // Builds the tile data on an io thread; any exception, including the ValidationException
        // from loadMessageTileInfo, is passed to onMessageTileError instead of the tile.
        io.reactivex.Single.fromCallable(()-> loadMessageTileInfo()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(messageTileInfo -> showMessageTile(messageTileInfo),
                        throwable -> onMessageTileError(throwable));
    }

    // Data fetching
    ///////////////////////////////////////////////////////////

    private Boolean syncCardsInBackground() {

        // Runs on an io thread from onCreate with no observer, so nothing on screen waits for it.
        SchemeHelper.deleteRevokedSchemes();

        // Returns a non-null value because RxJava 2 Single.fromCallable treats a null result as an
        // error.
        return true;
    }

    private SwipeSummary loadLastSwipe() {

        SwipeSummary summary = new SwipeSummary();

        summary.swipeCount = CardUpdater.SwipeDb.getSwipeCount();
        // With no swipes the database is not read further; the empty summary makes showLastSwipe
        // hide the tile.
        if(summary.swipeCount == 0) {
            return new SwipeSummary();
        }

        Timber.tag(logTag).d("dashboardActivity - getLastSwipe...");
        Swipe latestSwipe = CardUpdater.SwipeDb.getLastSwipe(this);
        Timber.tag(logTag).d("dashboardActivity - getLastSwipe done.");

        if(latestSwipe == null) {
            // no swipes to display
            return new SwipeSummary();
        } else {
            // The stored time is in epoch milliseconds; only the date is carried, since the count
            // is already set.
            summary.lastSwipeDate = new Date(latestSwipe.swipeDateTimeInMS);
        }

        return summary;
    }

    private MessageTileInfo loadMessageTileInfo() throws ValidationException {

        MessageTileInfo info = new MessageTileInfo();

        info.storedCount = CardUpdater.NotificationDb.getNotificationCount();
        // A zero count returns an info with no notification, which showMessageTile turns into the
        // promo or a hidden tile.
        if(info.storedCount == 0) {
            return info;
        }

        info.notification = CardUpdater.NotificationDb.getLatestNotification();
        // The count said messages exist but none came back, so it fails loudly rather than letting
        // showMessageTile read a null notification.
        if(info.notification == null) {
            throw new ValidationException("Unable to get latest message from db, despite message count > 0");
        }

        // The icon is built here on the io thread so the main thread only has to wrap it in a
        // view.
        info.icon = RichNotificationIcons.createNotificationIcon(info.notification);
        info.unreadCount = CardUpdater.NotificationDb.getUnreadNotificationCount();

        return info;
    }

    //////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////

    public void updateCarouselCounter(int i)
    {
        Log.d(logTag, String.format("Update counter to index %d:", i));

        // Shows a 1-based position over the total, e.g. index 2 of 3 cards gives "2 | 3".
        carouselCounter.setText(String.format("%d | %d", i , carouselCount));
    }

    private void showLastSwipe(SwipeSummary summary)
    {

        // Both a positive count and a date are needed; either empty summary from loadLastSwipe
        // fails this and hides the tile.
        if(summary.swipeCount > 0 && summary.lastSwipeDate != null) {
            // Show data/time and swipe count
            TextView tvDate = findViewById(R.id.dashboard_last_swipe_date);
            // Date and time go in separate views, e.g. 05/Mar/2024 and 14:07:09.
            tvDate.setText(String.valueOf(DateUtils2.formatDate(summary.lastSwipeDate, "dd/MMM/yyyy")));
            TextView tvTime = findViewById(R.id.dashboard_last_swipe_time);
            tvTime.setText(String.valueOf(DateUtils2.formatDate(summary.lastSwipeDate, "HH:mm:ss")));
            TextView tvCount = findViewById(R.id.dashboard_swipe_count);
            tvCount.setText(String.valueOf(summary.swipeCount));
            readActivityContainer.setVisibility(View.VISIBLE);
            return;
        }

        // there are no swipes to display. So hide the tile.
        readActivityContainer.setVisibility(View.GONE);
    }

    private void showMessageTile(MessageTileInfo tileInfo) {

        // The tile data arrives asynchronously, possibly after the activity is finishing or
        // destroyed, so views are not touched then.
        if(!EnvUtils.isActivityAlive(this)) {
            return;
        }

        // show latest message and/or promo, or nothing
        if(tileInfo.storedCount > 0)
        {
            // storedCount > 0 guarantees a non-null notification, since loadMessageTileInfo throws
            // otherwise.
            messageTileTitle.setText(tileInfo.notification.getTitle());
            messageTileBody.setText(tileInfo.notification.getMessage());

            schemeImageContainer.removeAllViews();
            ImageView imageView = RichNotificationIcons.createNotificationImageView(tileInfo.notification, tileInfo.icon, this);
            // Padding is in raw pixels: 13 px on the right and bottom, none on the left or top.
            imageView.setPadding(0, 13, 13, 0);
            schemeImageContainer.addView(imageView);

            // The listener is replaced on each load so a tap opens the message now shown.
            latestMessageContainer.setOnClickListener(subView -> onLatestMessageClick(tileInfo, subView));

            promoContainer.setVisibility(View.GONE);
            latestMessageContainer.setVisibility(View.VISIBLE);

            // The badge shows the unread count; the promo branch passes 0, which hides the
            // badge and shows "Message list".
            updateMessageBadge(tileInfo.unreadCount);
            messageTileContainer.setVisibility(View.VISIBLE);
        }
        else {

            // if no messages, only show promo if configured to
            RegionConfig config = AppPreferences.getRegionConfig(this);
            // A missing region config counts as promo disabled, so the whole tile is hidden.
            if(config != null && config.getShowDashboardMessagesPromo()) {

                promoContainer.setOnClickListener(v -> onMessagingPromoClick(v));
                promoText.setOnClickListener(subView -> onPromoTextClick(subView));

                promoContainer.setVisibility(View.VISIBLE);
                latestMessageContainer.setVisibility(View.GONE);

                updateMessageBadge(0);
                messageTileContainer.setVisibility(View.VISIBLE);
            } else {

                // no messages or promo
                messageTileContainer.setVisibility(View.GONE);
            }
        }

    }

    private void onMessageTileError(Throwable throwable) {

        // The exception is wrapped with a dashboard-specific message and sent through
        // RaygunClient; the tile keeps whatever state it had.
        com.raygun.raygun4android.RaygunClient.send(new Throwable("Error building message tile info class for the dashboard", throwable));
    }

    private void setExpandedState(View fastLoadDownLatout, View fastLoadUpLayout, View fastLoadTexLayout) {

        // Swaps the arrows first, then animates the text open.
        fastLoadDownLatout.setVisibility(View.GONE);
        fastLoadUpLayout.setVisibility(View.VISIBLE);
        readMoreText.setText("Collapse");
        expand(fastLoadTexLayout);
    }

    private void setCollapsedState(View fastLoadDownLatout, View fastLoadUpLayout, View fastLoadTexLayout) {

        fastLoadUpLayout.setVisibility(View.GONE);
        fastLoadDownLatout.setVisibility(View.VISIBLE);
        readMoreText.setText("Read more");
        collapse(fastLoadTexLayout);
    }

    public static void expand(final View v) {
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Measures the natural height before animating. Duration is height in dp, e.g. 300 px at
        // density 2.0 gives 150 ms, so speed is 1 dp per ms whatever the screen.
        final int targtetHeight = v.getMeasuredHeight();

        // The view starts at 1 px high and is made visible, so it grows from nothing instead of
        // flashing at full height.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the last frame the height becomes WRAP_CONTENT rather than the measured
                // pixels, so later content changes can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? RelativeLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Uses the current measured height as the start; the duration uses the same 1 dp per ms
        // rule as expand.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame hides the view rather than leaving it at 0 px; its layout height
                // keeps the last value computed.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // Height shrinks linearly, e.g. 300 px at halfway gives 300 - 150 = 150 px.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    private boolean hasPendingChanges() {

        // True when a carousel render changed, or when the database holds more cards than were
        // drawn, e.g. 2 drawn and 3 stored. A drop in the count alone does not trigger it.
        return (cardsChanged || CardUpdater.CardDb.getCardCount() > cardCount);
    }

    private void restartDashboard()
    {
        Intent launchNewIntent = new Intent(this, DashboardActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the task, this one included, and
        // starts a fresh instance with all fields reset.
        launchNewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launchNewIntent);
    }

    private void launchActivity(String packageName, String className)
    {
        // Builds an explicit launcher intent for one package and class; NEW_TASK puts the other
        // app in its own task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, className));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openCardRead()
    {
        // Opens the card read screen from the last-read tile.
        Intent intent = new Intent(this, CardReadActivity.class);
        startActivity(intent);
    }

    private void openCard(Card card, int selectedTab)
    {
        // SelectedTab picks the screen shown first: image tap 0, read card 1, core data 2,
        // qualifications 3.
        Intent intent = new Intent(this, DisplayCardActivity.class);
        intent.putExtra("CardID", card.CardID);
        intent.putExtra("SerialNumber", card.SerialNumber);
        intent.putExtra("SelectedTab", selectedTab);
        startActivity(intent);
    }

    private void openMessage(String requestID)
    {
        // The request id is passed through String.valueOf, so a null id arrives as the text
        // "null".
        Navigator.openNotificationsWithRequest(this, String.valueOf(requestID));
    }

    private void openMessages()
    {
        Navigator.openIamList(this);
    }

    private void openAddCard()
    {
        // The enrolment count decides the route into adding a card.
        long enrolmentCount = CardUpdater.SchemeEnrolmentDb.getEnrolmentCount();
        if(enrolmentCount > 0) {
            // if the user has schemes, then select a scheme. Otherwise scheme verification.

            Navigator.openSelectScheme(this);
        }
        else {

            Navigator.openSchemeVerification(this);
        }
    }

    private void openUrl(String url) {

        Navigator.openUrl(this, url);
    }

    private void exitToLogin() {

        // go to login again...
        Navigator.openLogin(this, true);

        // ...and close this screen
        finish();
    }

    private int removeMarkedCards() {

        Timber.tag(logTag).d("dashboardActivity - getCardsMarkedForRemoval...");
        // Cards the database reports as inactive are deleted here and also unenrolled from their
        // scheme.
        ArrayList<Card> cardsToRemove = CardUpdater.CardDb.getInactiveCards();
        Timber.tag(logTag).d("dashboardActivity - getCardsMarkedForRemoval done.");

        int removedCount = 0;
        // A null or empty list removes nothing and returns 0.
        if(cardsToRemove != null && cardsToRemove.size() != 0) {
            for (Card card : cardsToRemove) {

                // Each card is handled in its own try, so one failure is logged and shown without
                // stopping the loop.
                try {
                    CardUpdater.CardDb.deleteCard(card.CardID);

                    // remove from scheme enrollment too.
                    CardUpdater.CardUnenrolDb.unenrolCard(card.SerialNumber, CardDataParser.mapCardState(card.CardState));

                } catch(Exception exception) {

                    // The card state is mapped by CardDataParser before unenrolment; both the
                    // delete and the unenrol sit inside this catch.
                    AppMain.getInstance().logError("Unexpected fatal error when removing a card "
                            + card.SerialNumber + " during card state reconciliation.", exception);

                    DialogUtils.showMessageDialog(this, "Fatal Error", "An unexpected error has occurred. Please try re-running the app. If that does not work, please uninstall and re-install the app. Your error has been reported.");
                }
            }

            // Counts every card in the list, whether or not its removal threw.
            removedCount = cardsToRemove.size();
        }

        // callers currently ignore the returned count
        return removedCount;
    }

    private void checkCardsChanged() {

        // if we had or now have cards, flag the change so the dashboard gets rebuilt
        if(CardUpdater.CardDb.getCardCount() > 0 || cardCount > 0) {
            // Any render update sets the flag unless the dashboard had and still has no cards at
            // all.
            cardsChanged = true;
        }
    }

    private void openEmailApp() {

        try {

            // ACTION_MAIN with CATEGORY_APP_EMAIL asks the platform for the email app's main
            // screen.
            Intent queryIntent = new Intent(Intent.ACTION_MAIN);
            queryIntent.addCategory(Intent.CATEGORY_APP_EMAIL);

            // With no email app installed this throws, and the catch below shows a toast instead.
            startActivity(queryIntent);

        }
        catch(Exception e) {

            e.printStackTrace();

            DialogUtils.showToast(this, "It was not possible to open your email app", true);
        }

    }

    private void openSmsApp() {

        // The default SMS package can be null; equalsIgnoreCase(null) is then false for every
        // entry, so no app opens and no toast is shown.
        String defaultPackageName = Telephony.Sms.getDefaultSmsPackage(this);

        try {

            PackageManager packageManager = getPackageManager();

            Intent queryIntent = new Intent(Intent.ACTION_MAIN);
            queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            queryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Lists every launcher activity on the device so the default SMS package's entry point
            // can be found by package name.
            List<ResolveInfo> activityList = packageManager.queryIntentActivities(queryIntent, 0);

            // launch the launcher activity of the default SMS package
            for (ResolveInfo matchInfo : activityList) {

                Log.d("Inbox", matchInfo.activityInfo.packageName);
                // The first launcher activity of the default SMS package is started, and the loop
                // stops.
                if(matchInfo.activityInfo.packageName.equalsIgnoreCase(defaultPackageName))
                {
                    launchActivity(matchInfo.activityInfo.packageName, matchInfo.activityInfo.name);
                    return;
                }
            }
        }
        catch(Exception e) {

            e.printStackTrace();

            DialogUtils.showToast(this, "It was not possible to open your SMS app", true);
        }
    }

    private boolean shouldShowMobileNag() {

        // no account loaded
        RPLAccount account = CardUpdater.RplAccountDb.getAccount();
        // Each gate returns false on the first reason not to prompt; only an account with no
        // number and both settings allowing it reaches true.
        if(account == null) {
            return false;
        }

        // already has mobile number; no need to prompt
        if(!TextUtils.isEmpty(account.MobileNumber)) {
            return false;
        }

        // user chose "Ask Later"
        if(!AppPreferences.shouldShowDashboardNag(this)) {
            // Per-device Ask Later choice stored in app preferences.
            return false;
        }

        // user chose "Don't Ask Again"
        if(!CardUpdater.FlagDb.getBooleanSetting(PrefKey.showMobileNag, false)) {
            // The database flag defaults to false when absent, so the nag stays hidden until the
            // flag is stored as true.
            return false;
        }

        return true;
    }

    private void updateMobileNagVisibility() {

        // Shown or hidden as a whole; called from onStart and after each dialog choice.
        mobileNagContainer.setVisibility(shouldShowMobileNag() ? View.VISIBLE : View.GONE);
    }

    private void syncMessageStats()
    {
        // Delegates to IamManager; it is called both on each onStart and from refreshAll.
        IamManager.syncIamStats();

    }

    private void fetchMessageList()
    {
        // Checks connectivity against the application context; offline, nothing is fetched and
        // lastMessageRefresh is not updated.
        if(!EnvUtils.isNetworkConnected(AppMain.getInstance())) {
            DialogUtils.showToast(this, "Device offline", true);
            return;
        }

        DialogUtils.showToast(this, "Refreshing message list...", true);

        // The time is stamped before the fetch, so a failed fetch still holds off the quiet
        // refresh for the next minute.
        lastMessageRefresh = System.currentTimeMillis();

        // On success the tile is rebuilt; loadMessageTile moves its UI work to the main thread, so
        // the thread the callback runs on does not matter.
        IamManager iamManager = new IamManager(new IamCallback() {

            @Override
            public void onError(Exception e) {

                Timber.tag(logTag).d("DASHBOARD MESSAGE UPDATE FAILED : " + e.getMessage());
            }

            @Override
            public void onComplete() {

                Timber.tag(logTag).d("DASHBOARD MESSAGE UPDATE COMPLETED");

                // re-calculate message tile
                loadMessageTile();
            }
        });

        // Starts the fetch; the result arrives only through the callback above.
        iamManager.fetchIams();
    }

    private Boolean fetchMessagesQuietly()
    {
        Timber.d("Getting IAMs quietly");

        // The quiet variant runs on an io thread from onStart, so it shows no toasts. Offline it
        // returns at once without stamping the time, and the next onStart tries again.
        if(!EnvUtils.isNetworkConnected(AppMain.getInstance())) {
            return true;
        }

        // Stamped here as well so a run of quick onStarts does not start overlapping fetches.
        lastMessageRefresh = System.currentTimeMillis();

        IamManager iamManager = new IamManager(new IamCallback() {

            @Override
            public void onError(Exception e) {

                Timber.tag(logTag).d("DASHBOARD MESSAGE UPDATE FAILED : " + e.getMessage());
            }

            @Override
            public void onComplete() {

                Timber.tag(logTag).d("DASHBOARD MESSAGE UPDATE COMPLETED");

                // re-calculate message tile
                loadMessageTile();
            }
        });

        iamManager.fetchIams();

        // Returns a non-null value for Single.fromCallable; the fetch result itself comes through
        // the callback.
        return true;
    }

    private void refreshAll()
    {
        // Offline, the whole manual refresh is skipped, including messages.
        if(!EnvUtils.isNetworkConnected(AppMain.getInstance())) {
            DialogUtils.showToast(this, "Device offline", true);
            return;
        }

        DialogUtils.showToast(this, "Refreshing...", true);

        // A running reconciliation already owns the card tasks, so only render resources, messages
        // and stats are refreshed.
        if(refreshInProgress)
        {
            // a reconciliation is already running; do not touch the cards
        }
        else
        {
            // If cards were added or a carousel render changed, a relaunch rebuilds everything and
            // the rest of the refresh is skipped.
            if(hasPendingChanges())
            {
                // cards have been deleted/added
                restartDashboard();
                return;
            }

            // Inactive cards are removed before the schemes and reconciliation chain start, so the
            // chain does not see them.
            removeMarkedCards();
            SchemeHelper.refreshSchemesFromServer();

            startBackgroundTasks();
        }

        // Render resources are refreshed on every manual refresh, whether or not a reconciliation
        // was already running.
        RenderResourcesRefreshTask.startRenderRefresh(this, new Intent(this, RenderResourcesRefreshTask.class));

        // fetchMessageList shows its own toasts and may bail out if offline.
        fetchMessageList();

        syncMessageStats();
    }

    private CardImageResult buildCardImage(String serialNumber) {

        // Reads one card by serial number for its front render; a missing card gives a null
        // result.
        Card card = CardUpdater.CardDb.getCard(serialNumber, true, false, false);
        if(card == null) {
            return null;
        } else {
            // The front render is stored as hex text, decoded to an image and given rounded
            // corners.
            Bitmap bitmap = CardUtils.applyRoundedCorners(HexUtils.decodeHex(card.CardRenderFront), Color.BLACK, Color.WHITE);
            return new CardImageResult(serialNumber, bitmap);
        }
    }

    private ImageView getCardImageView(String serialNumber) {
        // A missing serial extra on the broadcast ends up here as null.
        if(serialNumber == null) {
            return null;
        }

        // Only cards drawn by bindSingleCard have an entry; other serials give null.
        CardViewIds idPair = cardImageViews.get(serialNumber);
        if(idPair == null) {
            return null;
        }

        // Resolves an identifier named with the decimal text of the stored image id, then looks
        // that view up in the layout.
        return findViewById(getResources().getIdentifier(Integer.toString(idPair.cardImageId), "id", getPackageName()));
    }

    private String buildRemovalTitle(CardStatus cardState) {

        // CardStatus values without a case keep the generic "Card removed" title,
        // DEACTIVATED_ON_SERVER among them.
        String title = "Card removed";

        switch (cardState) {
            case TRANSFERRED_TO_ANOTHER_DEVICE:
                title = "Card transferred";
                break;
            case CANCELLED_RETENTION_EXCEEDED:
                title = "Card cancelled";
                break;
            case EXPIRY_RETENTION_EXCEEDED:
                title = "Card expired";
                break;
            default:
                break;
        }

        return title;
    }

    private String buildRemovalMessage(CardStatus cardState, String schemeName) {

        // e.g. one card of scheme "Trade" gives "Your Trade card has been cancelled and is
        // therefore no longer available".
        String cardPhrase = "Your " + schemeName + " card ";

        // with a carousel of cards, do not name the scheme
        if(carouselCount > 0) {
            cardPhrase = "One of your cards ";
        }

        // Default text for states without a case; DEACTIVATED_ON_SERVER has a message but no title
        // of its own.
        String message = "has been removed and is no longer available";

        switch (cardState) {
            case TRANSFERRED_TO_ANOTHER_DEVICE:
                message = "has been transferred to another device and is no longer available on this device";
                break;
            case CANCELLED_RETENTION_EXCEEDED:
                message = "has been cancelled and is therefore no longer available";
                break;
            case EXPIRY_RETENTION_EXCEEDED:
                message = "has now expired and is therefore no longer available";
                break;
            case DEACTIVATED_ON_SERVER:
                message = "has been deactivated and is therefore no longer available";
                break;
            default:
                break;
        }

        return cardPhrase + message;
    }

    private boolean showRemovedCardsDialog() {

        // Reads the inactive cards without removing them; removal happens elsewhere through
        // removeMarkedCards.
        ArrayList<Card> cardsToRemove = CardUpdater.CardDb.getInactiveCards();

        if(cardsToRemove != null && cardsToRemove.size() != 0) {

            // The title comes from the first card's state only; with several cards the dialog
            // below uses a fixed title.
            CardStatus cardState = cardsToRemove.get(0).CardState;
            String title = buildRemovalTitle(cardState);

            // One card gets a state-specific message naming its scheme; several cards get a count,
            // e.g. "3 have been removed from this device."
            if(cardsToRemove.size() == 1) {

                String message = buildRemovalMessage(cardState, cardsToRemove.get(0).getSchemeFriendlyName());

                DialogUtils.showDismissableDialog(this, title, message, removalDialogListener, "Ok", true);
            } else {
                DialogUtils.showDismissableDialog(this, "Multiple Cards Have Been Removed", String.valueOf(cardsToRemove.size()) + " have been removed from this device.", removalDialogListener, "Ok", true);
            }

            // True tells callers a dialog is up; they stop their own work, since dismissing it
            // relaunches the dashboard.
            return true;
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////
    // INITIALISATION
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // finish() is called after the default back handling so the dashboard is closed rather
        // than kept.
        super.onBackPressed();
        finish();
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Timber.tag(logTag).d("onCreate dashboardActivity...");

        // Unauthorised users are sent to login before any layout is inflated, and this activity
        // closes at once.
        if(!AppPreferences.isUserAuthorised()) {
            Navigator.openLogin(this, true);
            finish();
            return;
        }

        setContentView(R.layout.dashboard_main_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> onAddCardFabClick(v));

        // Views must be bound before setupViews and the later tile loaders use the fields.
        bindViews();

        // A fresh instance starts with no reconciliation running.
        refreshInProgress = false;
        // Inactive cards are removed before the card section is built.
        removeMarkedCards();
        // Fire-and-forget on an io thread; there is no observeOn because no UI result follows.
        io.reactivex.Single.fromCallable(()-> syncCardsInBackground()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        // android.R.id.content is the root of this activity's content, used to allocate new view
        // ids.
        setupViews(findViewById(android.R.id.content));

        // important message from the server, shown once
        if(!TextUtils.isEmpty(AppMain.serverMessage)) {

            Timber.tag(logTag).d("inAppMessageFromServer message to display");

            DialogUtils.showMessageDialog(this, "Important Message", AppMain.serverMessage);
            // Cleared after display so it is shown once, not again on the next onCreate.
            AppMain.serverMessage = null;
        }

        Timber.tag(logTag).d("onCreate dashboardActivity finished.");
    }

    private void setupViews(View rootView) {

        // Builds the message or announcement section first, then the cards, then starts the async
        // last-swipe read.
        reloadCards(rootView);

        loadActiveCards(rootView);

        // TileReadCard
        readActivityContainer.setOnClickListener(v -> onReadActivityClick(v));

        loadLastSwipeAsync();
    }

    private void bindViews() {

        // Fields bound here are used across the class; the carousel pager is bound later in
        // initCarousel.
        cardMainContainer = findViewById(R.id.container_card_main);

        singleCardContainer = findViewById(R.id.container_single_card);
        carouselContainer = findViewById(R.id.container_card_carousel);

        // Messages
        messagesContainer = findViewById(R.id.container_messages);
        carouselCounter = findViewById(R.id.dashboard_carousel_counter);

        // TileReadCard
        readActivityContainer = findViewById(R.id.container_card_read_activity);

        // mobile number nag
        mobileNagContainer = findViewById(R.id.mobile_recovery_nag_container);

        // messagetile
        messageTileContainer = findViewById(R.id.iam_tile_container);
        messageNavText = findViewById(R.id.iam_tile_nav_text);
        newMessageBadge = findViewById(R.id.iam_tile_nav_new_badge);
        newMessageBadgeValue = findViewById(R.id.iam_tile_nav_new_badge_value);
        messageTileTitle = findViewById(R.id.iam_tile_title);
        messageTileBody = findViewById(R.id.iam_tile_message);
        messageBottomPanel = findViewById(R.id.iam_tile_bottom_panel);
        schemeImageContainer = findViewById(R.id.iam_tile_scheme_image_container);
        latestMessageContainer = findViewById(R.id.iam_tile_latest_msg_container);
        promoContainer = findViewById(R.id.iam_tile_promo_container);
        promoText = findViewById(R.id.iam_tile_promo_text);
    }

    private void loadActiveCards(View rootView)
    {
        Timber.tag(logTag).d("dashboardActivity - getActiveCards...");
        // Active cards only, unlike showCardsSection, which counts every stored card.
        ArrayList<Card> cards = CardUpdater.CardDb.getCards(true);
        Timber.tag(logTag).d("dashboardActivity - getActiveCards done.");

        // No active cards hides the whole card area; cardCount is not updated in this branch.
        if(cards == null || cards.size() == 0) {
            cardMainContainer.setVisibility(View.GONE);
        }
        else {

            // Recorded so later checks can spot cards added since the screen was built.
            cardCount = cards.size();

            // Exactly one card uses the single-card layout; two or more use the carousel.
            if(cards.size() == 1) {

                carouselContainer.setVisibility(View.GONE);
                showSingleCard(rootView, cards.get(0));
                singleCardContainer.setVisibility(View.VISIBLE);
            }
            else {

                singleCardContainer.setVisibility(View.GONE);
                initCarousel(cards);
                carouselContainer.setVisibility(View.VISIBLE);
            }

            cardMainContainer.setVisibility(View.VISIBLE);
        }
    }

    private void startBackgroundTasks()
    {
        // Set before any task starts, so a manual refresh in the meantime skips card work.
        refreshInProgress = true;

        // Receivers are registered before the task is enqueued, so its completion broadcast is not
        // missed.
        registerReceivers();

        // The chain goes reconciliation, card render refresh, expired check, swipe refresh, each
        // started from the receiver.
        startReconciliation();
    }

    private void reloadCards(View rootView)
    {
        // Clears any earlier announcement so a rebuild does not stack them.
        messagesContainer.removeAllViews();
        showCardsSection();
    }

    private void showCardsSection() {

        // Counts every stored card, so any card at all hides the section.
        long cardCount = CardUpdater.CardDb.getCardCount();

        if(cardCount > 0) {
            messagesContainer.setVisibility(View.GONE);
            return;
        } else {

            long enrolmentCount = CardUpdater.SchemeEnrolmentDb.getEnrolmentCount();

            // The fast-load banner needs the preference set and no scheme enrolments; otherwise
            // the "add a card" prompt is used.
            if (AppPreferences.shouldShowFastLoadBanner(this) && enrolmentCount <= 0) {

                View announcement = View.inflate(this, R.layout.dashboard_cardview_fastload_display, null);

                // Inserted at index 0 so it is shown at the top of the container.
                messagesContainer.addView(announcement, 0);

                // announcement link handlers
                View fastLoadDownLatout = announcement.findViewById(R.id.fast_load_read_more_down);
                View fastLoadUpLayout = announcement.findViewById(R.id.fast_load_read_more_up);

                // Sets the shared readMoreText field used by setExpandedState and
                // setCollapsedState.
                readMoreText = announcement.findViewById(R.id.readMoreText);

                View fastLoadTexLayout = announcement.findViewById(R.id.expandedText);

                // The three views are captured by the lambdas, so each handler acts on this
                // banner's views.
                fastLoadDownLatout.setOnClickListener(v -> onReadMoreDownClick(fastLoadDownLatout, fastLoadUpLayout, fastLoadTexLayout, v));
                fastLoadUpLayout.setOnClickListener(v -> onReadLessClick(fastLoadDownLatout, fastLoadUpLayout, fastLoadTexLayout, v));
                readMoreText.setOnClickListener(v -> onReadMoreToggle(fastLoadDownLatout, fastLoadUpLayout, fastLoadTexLayout, v));

                LinearLayout emailLayout = announcement.findViewById(R.id.fast_load_by_email);
                emailLayout.setOnClickListener(v -> onFastLoadEmailClick(v));

                LinearLayout smslayout = announcement.findViewById(R.id.fast_load_by_sms);
                smslayout.setOnClickListener(v -> onFastLoadSmsClick(v));
            }
            else {

                // "add a card"
                View announcement = View.inflate(this, R.layout.dashboard_cardview_nocards, null);
                messagesContainer.addView(announcement, 0);
                // Looked up on the whole activity rather than on the inflated view; it resolves
                // once the announcement is attached.
                CardView noCardsCard = findViewById(R.id.card_view_no_cards);

                noCardsCard.setOnClickListener(v -> onNoCardsClick(v));
            }

            // Shown in both the banner and no-cards branches.
            messagesContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateMessageBadge(long unreadCount) {

        // e.g. 4 unread gives "New messages" and a visible badge reading 4; 0 gives "Message list"
        // and hides the badge.
        messageNavText.setText(unreadCount > 0 ? "New messages" : "Message list");

        newMessageBadge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        // The text is set even when the badge is hidden, so it is correct when it next appears.
        newMessageBadgeValue.setText(String.valueOf(unreadCount));

        // All three parts of the tile open the message list.
        messageNavText.setOnClickListener(v -> onMessageListClick(v));
        messageBottomPanel.setOnClickListener(v -> onMessageTileClick(v));
        newMessageBadgeValue.setOnClickListener(v -> onMessageCountClick(v));
    }

    ///////////////
    ///////// MOBILE NAG

    public void onDashMobileNag_NotNow(View v) {

        // Three choices: Ask Later and Don't Ask Again hide the nag through different stores,
        // Cancel only closes the dialog; the final false is passed through to DialogUtils.
        DialogUtils.showThreeButtonDialog(this, "Not Now", "Defer adding your mobile phone number", "Ask Later", ((dialog, which) ->
                onAskLaterClicked(dialog, which)), "Don't Ask Again", ((dialog, which) ->
                onNeverAskClicked(dialog, which)), "Cancel", ((dialog, which) ->
                dialog.dismiss()), false);
    }

    public void onDashMobileNag_AddNumber(View v) {

        // Public with a single View parameter, the signature Android needs for handlers named in
        // layout XML.
        Navigator.openMobileNumberInput(this, false, RegistrationType.RegistrationNew);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // SERVER RECONCILIATION
    ///////////////////////////////////////////////////////////////////////////////


    private void startReconciliation() {

        // The only step started directly; the rest of the chain is driven by broadcasts.
        startServerReconciliation();
    }

    private void startExpiredCardCheck() {

        // Third step, started when the card render refresh reports completion.
        CheckExpiredCancelledCardsTask.startCheck(this, new Intent(this, CheckExpiredCancelledCardsTask.class));
    }


    private void startServerReconciliation() {
        Intent intent = new Intent(this, ServerCardReconciliationTask.class);

        // The new id is stored in the field and put in the extra in one expression, so the two
        // always match.
        intent.putExtra(SERVER_CARD_RECONCILIATION_TASK_ID, reconciliationTaskId = UUID.randomUUID().toString());
        // Enqueued as background work; completion comes back as a local broadcast.
        ServerCardReconciliationTask.enqueue(this, intent);
    }

    private void finishReconciliation() {

        // close receivers
        unregisterReceivers(false);

        // Cleared only after the last step, swipe refresh, reports back.
        refreshInProgress = false;
        Log.d("RECON", "DONE!!");
    }

    /**
     * Result of an io-thread image build, carried to the main thread; the serial finds the target
     * view.
     */
    private class CardImageResult {

        public String serialNumber;
        public Bitmap bitmap;

        public CardImageResult(String serialNumber, Bitmap bitmap) {

            this.serialNumber = serialNumber;
            this.bitmap = bitmap;
        }
    }

    /**
     * View ids assigned at runtime to one card's CardView and its image, stored per serial number.
     */
    private class CardViewIds {

        public int cardViewId;
        public int cardImageId;
    }

    /**
     * Tile data built on an io thread. With storedCount 0 the notification and icon stay null;
     * unreadCount defaults to 0.
     */
    private class MessageTileInfo {

        ServerNotification notification;
        androidx.core.graphics.drawable.RoundedBitmapDrawable icon;
        long storedCount;
        long unreadCount = 0;
    }

    /**
     * Last-swipe data for the read-activity tile; a fresh instance, with count 0 and no date,
     * means hide the tile.
     */
    class SwipeSummary {

        public Date lastSwipeDate;
        public long swipeCount;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Broadcast receiver and handler
    ///////////////////////////////////////////////////////////////////////////////

    private class DashboardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only actions this activity registered for reach here, through LocalBroadcastManager.
            String intentName = intent.getAction();

            Timber.tag(logTag).d("Broadcast received [%s]", intentName);

            switch(intentName) {

                case CARD_DATA_REFRESH_UPDATED_CARD_RENDERED: {

                    // The carousel has no per-serial image views, so it is flagged for a rebuild
                    // instead of updated in place.
                    if(carouselCount > 0) {
                        // with a carousel, flag the change so the dashboard is rebuilt
                        checkCardsChanged();
                    }
                    else {

                        // The single-card image is rebuilt from the database for the serial in the
                        // extra.
                        loadCardImageAsync(intent.getStringExtra(CARD_DATA_REFRESH_SERIAL_NUMBER_UPDATED));
                    }

                    break;
                }

                case CARD_DATA_SERVER_RECONCILIATION_TASK_FCM_COMPLETED: {

                    // Only shows a dialog if inactive cards exist; the chain is not affected.
                    showRemovedCardsDialog();
                    break;
                }

                case SERVER_CARD_RECONCILIATION_TASK_COMPLETED: {

                    // Shadows the field of the same name, which is reached through
                    // DashboardActivity.this below.
                    String reconciliationTaskId = intent.getStringExtra(SERVER_CARD_RECONCILIATION_TASK_ID);

                    // only handle the task started by this activity
                    if(reconciliationTaskId == null || !reconciliationTaskId.equals(DashboardActivity.this.reconciliationTaskId)) {
                        break;
                    }

                    // An auth failure reported by reconciliation ends the session and returns to
                    // login.
                    boolean authError = intent.getBooleanExtra(CARD_SERVER_RECONCILIATION_FAILED_NO_AUTH, false);
                    if(authError) {

                        exitToLogin();
                        break;
                    }

                    // With cards to report, the chain stops here; dismissing the dialog relaunches
                    // the dashboard, which starts a new chain.
                    if(showRemovedCardsDialog())
                    {
                        break;
                    }

                    // Second step: refresh card data and renders.
                    startCardDataRefresh();

                    break;
                }

                case SWIPE_REFRESH_TASK_COMPLETED: {

                    // Last step: detaches the chain filters, keeps the card filters and clears
                    // refreshInProgress, then reloads the last-read tile.
                    finishReconciliation();
                    loadLastSwipeAsync();

                    break;
                }

                case CARD_DATA_REFRESH_TASK_COMPLETED: {

                    // next: check for expired/cancelled cards
                    startExpiredCardCheck();
                    // Third step follows the render refresh.
                    break;
                }

                case CARD_SERVER_RECONCILIATION_STATE_CHANGED: {

                    // Sent outside the chain; shows a removal dialog if inactive cards exist.
                    showRemovedCardsDialog();
                    break;
                }

                case CHECK_EXPIRED_CANCELLED_CARDS_TASK_COMPLETED: {

                    // kick off swipe refresh
                    SwipeTaskStarter.start(context);
                    // Fourth step; its completion arrives as SWIPE_REFRESH_TASK_COMPLETED.
                    break;
                }
            }
        }
    }

    private void startCardDataRefresh() {

        // Started only after a reconciliation that removed no cards.
        CardDataRenderRefreshTask.startRefresh(this, new Intent(this, CardDataRenderRefreshTask.class));
    }

    private void unregisterReceivers(boolean exit) {

        // Removes the receiver from every filter it was registered with, card and chain actions
        // alike.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardReceiver);

        // false is used when the chain ends, to keep listening for card updates; true is used from
        // onPause, which leaves nothing registered.
        if(!exit) {
            registerCardReceivers();
        }
    }

    private void registerReceivers() {

        // Registers only the four chain completion actions; called from startBackgroundTasks.
        Log.d("RECON", "registered receiver");

        // server card state reconciliation
        IntentFilter reconStatusFilter = new IntentFilter(SERVER_CARD_RECONCILIATION_TASK_COMPLETED);
        // All four chain actions share dashboardReceiver. A single unregisterReceiver call in
        // unregisterReceivers removes all of them together. The card render and state actions
        // come from registerCardReceivers (onResume), so they are not registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, reconStatusFilter);

        // card data refresh
        IntentFilter cardDateRefreshStatusFilter = new IntentFilter(CARD_DATA_REFRESH_TASK_COMPLETED);
        // Each filter gets its own registration of the same receiver instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, cardDateRefreshStatusFilter);

        // expired cards
        IntentFilter expiredCardsStatusFilter = new IntentFilter(CHECK_EXPIRED_CANCELLED_CARDS_TASK_COMPLETED);
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, expiredCardsStatusFilter);

        // swipe refresh
        IntentFilter swipeDataRefreshStatusFilter = new IntentFilter(SWIPE_REFRESH_TASK_COMPLETED);
        // Completion of this action ends the chain in finishReconciliation.
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, swipeDataRefreshStatusFilter);
    }

    @Override
    protected void onResume() {

        super.onResume();
        Timber.tag(logTag).d("onResume dashboardActivity...");

        // Cards added, or a carousel render changed, while the screen was away lead to a full
        // relaunch on return.
        if(hasPendingChanges()) {

            restartDashboard();
            return;
        }

        // Card render and state broadcasts are received only while resumed.
        registerCardReceivers();

        Timber.tag(logTag).d("onResume dashboardActivity done.");
    }

    @Override
    protected void onPause() {

        super.onPause();

        // While paused no dashboard broadcasts reach this activity; onStart registers the chain
        // filters again and starts a new reconciliation with a fresh id.
        unregisterReceivers(true);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onStart() {

        super.onStart();
        Timber.tag(logTag).d("onStart dashboardActivity...");

        // A removal dialog takes priority over messages, nag and background tasks; dismissing it
        // relaunches the dashboard.
        if(showRemovedCardsDialog()) {
            return;
        }

        // e.g. last fetch 30 s ago is skipped, 90 s ago fetches; the 0 start value always fetches.
        if ((System.currentTimeMillis() - lastMessageRefresh) > messageRefreshIntervalMs) {

            // Runs the quiet fetch on an io thread with no observer; its callback updates the
            // tile.
            io.reactivex.Single.fromCallable(()-> fetchMessagesQuietly()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        }

        // Stats are synced on every start, whether or not messages were fetched.
        syncMessageStats();

        // mobile number nag
        updateMobileNagVisibility();

        // message tile
        loadMessageTile();

        // Starts the reconciliation chain on every start that did not show a removal dialog.
        startBackgroundTasks();
    }

    private void showAboutDialog() {

        // Shows an HTML dialog built by DialogUtils.buildHelpMessage.
        DialogUtils.showHtmlDialog(this, "About CardWallet", DialogUtils.buildHelpMessage());
    }

    private void showSingleCard(View rootView, Card card) {

        // Decoded on the main thread, unlike the render updates, which go through
        // loadCardImageAsync.
        Bitmap cardbitmap = CardUtils.applyRoundedCorners(HexUtils.decodeHex(card.CardRenderFront), Color.BLACK, Color.WHITE);

        // Two fresh ids from the root view, one for the card and one for its image, so a later
        // render update can find the image.
        int cardViewId = CardIntentUtils.newViewId(rootView);
        int cardViewImageId = CardIntentUtils.newViewId(rootView);

        // The ids are applied to the layout's views and stored in cardImageViews.
        bindSingleCard(cardViewId, cardViewImageId, card, cardbitmap);
    }

    private void registerCardReceivers() {

        // card render update done
        IntentFilter jobStatusFilter = new IntentFilter(CARD_DATA_REFRESH_UPDATED_CARD_RENDERED);
        // Render updates: a single card gets a new image, a carousel is flagged for a rebuild.
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, jobStatusFilter);

        IntentFilter reconRefreshJobStatusFilter = new IntentFilter(CARD_DATA_SERVER_RECONCILIATION_TASK_FCM_COMPLETED);
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, reconRefreshJobStatusFilter);

        // card state changed
        IntentFilter stateChangeFilter = new IntentFilter(CARD_SERVER_RECONCILIATION_STATE_CHANGED);
        // Called from onResume and again when the chain finishes, so card state changes keep
        // arriving afterwards.
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, stateChangeFilter);
    }

    private void bindSingleCard(int cardViewId, int cardViewImageId, final Card card, Bitmap bitmap) {

        // The single-card layout's views get new ids below; after that the layout ids no longer
        // find them.
        CardView cardView = findViewById(R.id.dashboard_single_card_view);
        // Layout margins are set before the image is bound.
        cardView.setId(cardViewId);
        // add small margin to bottom
        setCardMargin(cardView);

        // Found through the card view before its id changes; the new id is what cardImageViews
        // stores.
        ImageView cardImageView = cardView.findViewById(R.id.cardview_card_image);
        // this is how we update the card image
        cardImageView.setId(cardViewImageId);

        if(bitmap != null) {

            bindCardImage(cardImageView, bitmap, card);
        }

        // Gives press feedback by darkening the image; the click itself is handled by
        // bindCardImage's listener.
        cardImageView.setOnTouchListener(new View.OnTouchListener() {

            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Stores the view's bounds in parent coordinates at the press so later moves can
                // be tested against them.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Alpha 50 of 255 black over the image, about a fifth darker.
                    cardImageView.setColorFilter(Color.argb(50, 0, 0, 0));
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                }

                if(event.getAction() == MotionEvent.ACTION_UP) {

                    cardImageView.setColorFilter(Color.argb(0, 0, 0, 0));
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // Event coordinates are view-relative, so adding left and top converts them to
                    // the parent coordinates of the stored bounds; leaving the bounds clears the
                    // tint.
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {

                        cardImageView.setColorFilter(Color.argb(0, 0, 0, 0));
                    }
                }

                // Returning false lets the click listener still receive the tap.
                return false;
            }
        });

        TextView txtReadCard = cardView.findViewById(R.id.dashboard_read_card_btn);

        txtReadCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Read card opens tab 1 of the card screen.
                openCard(card, 1);
            }
        });

        TextView txtQual = cardView.findViewById(R.id.dashboard_qualifications_btn);

        txtQual.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCard(card, 3);
            }
        });

        TextView txtCore = cardView.findViewById(R.id.dashboard_core_data_btn);

        txtCore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCard(card, 2);
            }
        });

        // Stored by serial number so a render broadcast for this card can find the image view.
        CardViewIds idPair = new CardViewIds();
        idPair.cardImageId = cardImageView.getId();
        idPair.cardViewId = cardView.getId();
        // A second card with the same serial would replace this entry.
        cardImageViews.put(card.SerialNumber, idPair);
    }

    private void setCardMargin(CardView cardView) {

        LinearLayout.LayoutParams cardViewLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Bottom margin of 30 raw pixels, not dp.
        cardViewLayoutParam.bottomMargin = 30;
        cardView.setLayoutParams(cardViewLayoutParam);
    }

    private void bindCardImage(ImageView cardImageView, Bitmap bitmap, final Card card) {

        // With no bitmap there is neither an image nor a click listener on it.
        if(bitmap != null && cardImageView != null) {

            cardImageView.setImageBitmap(bitmap);

            cardImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the image opens tab 0.
                    openCard(card, 0);
                }
            });
        }
    }

    private void sizeCarousel(int deviceWidth) {

        // Height is half the screen width, e.g. 1080 px wide gives 540 px.
        int height = Math.round(deviceWidth / 2.0F);

        // Replaces the pager's layout params with FrameLayout params of full width and that
        // height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        cardCarousel.setLayoutParams(layoutParams);
    }

    private void initCarousel(ArrayList<Card> cardList) {

        Timber.tag(logTag).d("initCarousel...");

        // Called only with two or more cards, but an empty list also returns before any state
        // changes.
        if(cardList == null || cardList.size() == 0) {
            return;
        }

        // Set before the counter update so the total it shows is correct.
        carouselCount = cardList.size();

        // The counter starts at position 1 to match the first card.
        updateCarouselCounter(1);

        cardCarousel = findViewById(R.id.card_carousel_viewpager);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // e.g. 1080 px wide: a quarter is 270, times 1.1 is 297, so the page margin is -297 and
        // neighbouring cards overlap the current one.
        int cardImageWidth = displaymetrics.widthPixels / 4;
        int offset = (int)(cardImageWidth * 1.1);

        // A negative margin pulls pages together so the sides of adjacent cards stay in view.
        int pageMargin = -offset;
        cardCarousel.setPageMargin(pageMargin);

        ArrayList<CarouselCard> carouselCards = new ArrayList<>();

        for(Card card:cardList) {

            CarouselCard cardHolder = new CarouselCard();
            // Each card's hex front render is decoded and rounded here, on the main thread, for
            // every card.
            Bitmap cardbitmap = CardUtils.applyRoundedCorners(HexUtils.decodeHex(card.CardRenderFront), Color.BLACK, Color.WHITE);
            cardHolder.cardimage = cardbitmap;
            cardHolder.card = card;

            carouselCards.add(cardHolder);
        }

        // The adapter gets the bitmaps and cards; it also listens for page changes below.
        cardPagerAdapter = new CarouselPagerAdapter(this, getSupportFragmentManager(), carouselCards);
        cardCarousel.setAdapter(cardPagerAdapter);
        cardPagerAdapter.notifyDataSetChanged();

        // The adapter is added as the page change listener, so it receives page selection events.
        cardCarousel.addOnPageChangeListener(cardPagerAdapter);

        // Starts at an exact multiple of the card count near 1000, e.g. 3 cards gives 333 * 3 =
        // 999, far from position 0 in both directions.
        cardCarousel.setCurrentItem((1000 / carouselCount) * carouselCount);

        // Keeps one page per card alive on each side so swiping does not rebuild pages.
        cardCarousel.setOffscreenPageLimit(cardList.size());

        // Sizing is done last, after the adapter is set and the start page chosen.
        sizeCarousel(displaymetrics.widthPixels);
    }

    ////////////////////////////////
    // Options menu
    ///////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true shows the inflated menu.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true; refresh runs the same refreshAll path as described
        // above.
        int id = item.getItemId();

        if(id == R.id.action_dashboard_menu_add_card) {

            openAddCard();

            return true;
        }
        else if(id == R.id.action_dashboard_menu_account) {

            Navigator.openAccountManagement(this);

            return true;
        }
        else if(id == R.id.action_dashboard_menu_about) {

            showAboutDialog();

            return true;
        }
        else if(id == R.id.action_dashboard_menu_refresh) {

            refreshAll();

            return true;
        }
        else if(id == R.id.action_dashboard_menu_in_app_messages) {

            Navigator.openIamList(this);

            return true;
        }

        // Unmatched items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
