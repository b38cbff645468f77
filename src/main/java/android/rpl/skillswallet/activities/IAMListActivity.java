/*
 * Shows the in-app messages kept in a local notification database, refreshes them from the server
 * through IamManager, and lets the user open, select and soft-delete them with an undo. onCreate
 * wires the views and calls refreshMessages. The server fetch callback, the database load and the
 * action-mode teardown all end in loadFromDb, which reads on an io thread and hands the rows to
 * loadIAMsFromDBSuccess on the main thread. That method refills the notifications list in place;
 * the same list object was passed to the adapter, so it is never reassigned. Selection positions
 * index into that list, so a reload during selection would shift them.
 */
package android.rpl.skillswallet.activities;

import rpl.vircarda.R;
import app.ui.adapters.NotificationListAdapter;
import app.core.data.refresh.IamCallback;
import app.storage.facade.CardUpdater;
import app.dialog.InAppMessageDialog;
import app.error.ConfigException;
import app.cards.util.DialogUtils;
import app.cards.util.EnvUtils;
import app.cards.util.Navigator;
import app.common.core.util.NotificationPermissions;

import androidx.appcompat.view.ActionMode;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.IAMAppEventType;
import android.rpl.skillswallet.models.ServerNotification;
import android.rpl.skillswallet.services.IamManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Implements the swipe-refresh listener and the adapter's NotificationListener, so pull gestures
 * and the adapter's click, long-click and logo-click events all arrive here.
 */
public final class IAMListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, NotificationListAdapter.NotificationListener {

    /**
     * Passed to Timber.tag before each debug log so this screen's messages can be filtered.
     */
    private final String logTag = "IAM_ListAct";

    /**
     * Built in onCreate; the null checks elsewhere cover calls made before that point.
     */
    private NotificationListAdapter adapter;

    /**
     * Created near the end of onCreate; until then startSelection and onLogoClick leave actionMode
     * null.
     */
    private ActionModeCallback actionModeCallback;

    /**
     * Anchor for the delete snackbar, looked up once in onCreate.
     */
    private CoordinatorLayout coordinatorLayout;

    /**
     * A list of messages displayed by the activity.
     */
    private List<ServerNotification> notifications = new ArrayList<>();

    /**
     * Non-null only while selection mode is showing; onDestroyActionMode resets it so the next
     * selection opens a fresh mode.
     */
    private ActionMode actionMode;

    /**
     * Stays true until the first non-empty load, because the empty branch returns before this flag
     * is checked; the push-notification request id is therefore matched at most once.
     */
    private boolean firstLoad = true;

    /**
     * Created lazily on the first findCachedView call.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Returns the map entry when one exists, otherwise calls findViewById and stores the result. A
     * null result is stored too, but get then returns null again, so the lookup is repeated next
     * time. This only finds views after setContentView has run.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(viewId);
        if (view == null) {
            view = findViewById(viewId);
            this.viewCache.put(viewId, view);
        }
        return view;
    }

    @SuppressLint("CheckResult")
    private final void refreshMessages() {
        // A refresh is refused while offline; the spinner is stopped because a pull gesture may
        // already have started it, and the stored messages are listed.
        if (!EnvUtils.isNetworkConnected(AppMain.getInstance())) {
            /* Show an error dialog */
            DialogUtils.showMessageDialog(this, "Offline", "Unable to check for new messages whilst device is offline.");

            /* Ensure refresh layout is closed */
            SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
            iam_swipe_refresh.setRefreshing(false);
            loadFromDb();
            return;
        }

        Timber.tag(this.logTag).d("Refreshing message list from server.");

        // Started here so the spinner shows for button-free refreshes such as the one from
        // onCreate, not only for pull gestures.
        SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
        iam_swipe_refresh.setRefreshing(true);
        // Both outcomes reload from the database, since the list is only ever filled from there; an
        // error also stops the spinner and lists the messages already stored.
        IamCallback resultCallback = new IamCallback() {
            @Override
            public void onComplete() {
                // The result is not read here; onOnlineCheck reloads whatever the database now
                // holds.
                IAMListActivity.this.onOnlineCheck();
            }

            @Override
            public void onError(Exception exception) {
                IAMListActivity.this.onOfflineCheck();
            }
        };

        DialogUtils.showToast(this, "Refreshing message list ...", true);
        // The only network call on this screen; its outcome reaches the activity solely through
        // resultCallback.
        new IamManager(resultCallback).fetchIams();
    }

    /**
     * Skips all view work when EnvUtils reports the activity is no longer alive, since the
     * callback can arrive after the screen has gone. The body matches onOfflineCheck.
     */
    private final void onOnlineCheck() {
        if (EnvUtils.isActivityAlive(this)) {
            SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
            iam_swipe_refresh.setRefreshing(false);
            loadFromDb();
        }
    }

    private final void onOfflineCheck() {
        if (EnvUtils.isActivityAlive(this)) {
            SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
            iam_swipe_refresh.setRefreshing(false);
            loadFromDb();
        }
    }

    /**
     * The subscription is not stored, so nothing here cancels it.
     */
    @SuppressLint("CheckResult")
    private final void loadFromDb() {
        /* Read the messages on an io thread and deliver them on the main thread */
        io.reactivex.Single<List<ServerNotification>> loadIAMsFromDB = io.reactivex.Single.fromCallable(() -> loadAllFromDb()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        // Success rebuilds the list. An error only stops the spinner and leaves the previous rows
        // showing.
        loadIAMsFromDB.subscribe(
                iamMessages -> loadIAMsFromDBSuccess(iamMessages),
                throwable -> loadIAMsFromDBError(throwable));
    }

    /**
     * Runs on the io scheduler set in loadFromDb, never on the main thread.
     */
    private final List<ServerNotification> loadAllFromDb() {
        return CardUpdater.NotificationDb.getNotifications();
    }

    private final void loadIAMsFromDBError(Throwable throwable) {
        SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
        iam_swipe_refresh.setRefreshing(false);
    }

    /**
     * Runs on the main thread, so it can touch views and the adapter.
     */
    private final void loadIAMsFromDBSuccess(List<? extends ServerNotification> iamMessages) {

        // Cleared before the empty check, so an empty result also empties the adapter's rows
        // before notifyDataSetChanged.
        this.notifications.clear();

        LinearLayout iam_empty_list_container = (LinearLayout) findCachedView(R.id.iam_empty_list_container);
        // Hidden first so that the non-empty path below leaves it hidden.
        iam_empty_list_container.setVisibility(View.GONE);

        // With no rows, the recycler is hidden and the empty container is shown instead. The
        // spinner is stopped before returning, because the code below is skipped.
        if (iamMessages.isEmpty()) {
            RecyclerView iam_recycler_view = (RecyclerView) findCachedView(R.id.iam_recycler_view);

            iam_recycler_view.setVisibility(View.GONE);

            iam_empty_list_container.setVisibility(View.VISIBLE);

            Timber.tag(this.logTag).d("showing empty list message...");

            /* Show a notice indicating notifications are disabled (if they are) */
            if (!NotificationPermissions.Checker.isEnabled(this)) {
                // Only ever made visible here, when the permission check fails.
                LinearLayout iam_notifications_off_message = (LinearLayout) findCachedView(R.id.iam_notifications_off_message);
                iam_notifications_off_message.setVisibility(View.VISIBLE);
            }
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }

            SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
            iam_swipe_refresh.setRefreshing(false);
            return;
        }

        // Copies element by element, because the parameter is a List of a subtype and cannot be
        // added in one call to the List<ServerNotification>.
        for (ServerNotification iamMessage : iamMessages) {
            this.notifications.add(iamMessage);
        }

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        // Made visible again here, since an earlier empty load may have hidden it.
        RecyclerView iam_recycler_view = (RecyclerView) findCachedView(R.id.iam_recycler_view);
        iam_recycler_view.setVisibility(View.VISIBLE);

        // Remove pull to refresh loader icon
        SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
        iam_swipe_refresh.setRefreshing(false);

        if (this.firstLoad) {
            this.firstLoad = false;
            /* Check for any extras from push notifications clicks */
            Intent intent = getIntent();
            // Both extras come from the intent that opened the activity; the boolean must be true
            // and the request id non-null before any search runs.
            if (intent.getBooleanExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE", false)) {
                String requestId = intent.getStringExtra("EXTRA_NOTIFICATIONS_SHOW_MESSAGE_REQUEST_ID");
                if (requestId != null) {
                    // Linear search that stops at the first message whose getRequestId equals
                    // requestId. If two rows shared an id, the earlier row would open. With no
                    // match, nothing is shown.
                    Iterator<ServerNotification> iterator = this.notifications.iterator();
                    ServerNotification match = null;
                    while (iterator.hasNext()) {
                        ServerNotification candidate = iterator.next();
                        if (requestId.equals(candidate.getRequestId())) {
                            match = candidate;
                            break;
                        }
                    }
                    if (match != null) {
                        showMessageDetail(match);
                    }
                }
            }
        }
    }

    /**
     * The message reaches the dialog as a Gson JSON string under ARGS_SERVER_NOTIFICATION_JSON,
     * not as the object itself.
     */
    private final void showMessageDetail(ServerNotification message) {
        /* Show the message */
        Bundle bundle = new Bundle();

        bundle.putString("ARGS_SERVER_NOTIFICATION_JSON", new com.google.gson.Gson().toJson(message));

        InAppMessageDialog dialog = new InAppMessageDialog();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), null);

        /* Mark as read */
        if (!message.isRead()) {
            // The database write runs on an io thread and only for an unread message, so reopening
            // a read message adds no second Read stat.
            io.reactivex.Single.fromCallable(() -> {
                markAsRead(message);
                return kotlin.Unit.INSTANCE;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        }
        // The local flag is set straight away, so the redraw below shows the message as read
        // without waiting for the background write.
        message.setAsRead();

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the row by its id and records a Read stat under its request id; the two use different
     * keys of the same message.
     */
    private final void markAsRead(ServerNotification message) throws ConfigException {
        CardUpdater.NotificationDb.markMessageAsRead(message.getId());
        CardUpdater.NotificationDb.addIamStat(message.getRequestId(), IAMAppEventType.Read);
    }

    /**
     * The order matters: setContentView comes before any findCachedView call, and the adapter
     * comes before setAdapter. refreshMessages runs last, after the swipe listener and adapter are
     * in place to receive its results.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(rpl.vircarda.R.layout.activity_iam_list);

        this.coordinatorLayout = (CoordinatorLayout) findCachedView(R.id.coordinator_layout);

        setSupportActionBar(findViewById(rpl.vircarda.R.id.iam_list_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
        iam_swipe_refresh.setOnRefreshListener(this);

        // The activity is passed both as context and as the NotificationListener that receives row
        // events.
        this.adapter = new NotificationListAdapter(this, this.notifications, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        RecyclerView iam_recycler_view = (RecyclerView) findCachedView(R.id.iam_recycler_view);
        iam_recycler_view.setLayoutManager(layoutManager);

        iam_recycler_view.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        iam_recycler_view.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        iam_recycler_view.setAdapter(this.adapter);

        ((Button) findCachedView(R.id.notification_settings_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Navigator.openAppNotificationSettings(IAMListActivity.this);
            }
        });

        this.actionModeCallback = new ActionModeCallback();

        refreshMessages();
    }

    @Override
    public void onRefresh() {
        refreshMessages();
    }

    /**
     * While any row is selected, a tap toggles that row instead of opening it, so selection can be
     * extended by tapping.
     */
    @Override
    public void onItemClick(int position) {
        if (this.adapter.getSelectedItemCount() > 0) {
            startSelection(position);
            return;
        }
        showMessageDetail(this.notifications.get(position));
    }

    @Override
    public void onItemLongClick(int position) {
        startSelection(position);
    }

    /**
     * Identical to startSelection; a logo tap enters or extends selection even when nothing is
     * selected.
     */
    @Override
    public void onLogoClick(int position) {
        if (actionMode == null) {
            actionMode = (this.actionModeCallback != null) ? startSupportActionMode(this.actionModeCallback) : null;
        }
        updateSelectionState(position);
    }

    private final void startSelection(int position) {
        if (this.actionMode == null) {
            actionMode = (this.actionModeCallback != null) ? startSupportActionMode(this.actionModeCallback) : null;
        }
        updateSelectionState(position);
    }

    /**
     * After toggling, a count of zero finishes the action mode, which triggers
     * onDestroyActionMode. Any other count becomes the title; for example, three selected rows
     * show "3".
     */
    private final void updateSelectionState(int position) {
        if (this.adapter != null) {
            this.adapter.toggleSelection(position);
        }

        Integer selectedCount = this.adapter != null ? this.adapter.getSelectedItemCount() : null;
        {
            if (selectedCount != null && selectedCount.intValue() == 0) {
                if (actionMode == null) {
                    return;
                }
                actionMode.finish();
            } else {
                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectedCount));
                }
                if (actionMode != null) {
                    actionMode.invalidate();
                    return;
                }
                return;
            }
        }
    }

    /**
     * beginDeletion is called before reading the selected positions. Each position indexes into
     * notifications, so the list must not be reloaded between selection and this call. For
     * positions [0, 2], two request ids are collected and two rows are soft-deleted. A row that
     * throws is logged and reported to Raygun, and the loop continues.
     */
    private final void softDeleteSelected() {

        if (this.adapter != null) {
            this.adapter.beginDeletion();
        }

        if (this.adapter != null) {
            List<Integer> list = this.adapter.getSelectedItems();
            if (list != null) {
                /* Request ids of the removed messages; a Deleted stat is recorded for each once the snackbar is dismissed */
                final List<String> iamIdsRemoved = new ArrayList<>();

                /* Soft delete from the db */
                for (int pos : list) {
                    try {
                        String requestId = notifications.get(pos).getRequestId();
                        iamIdsRemoved.add(requestId);

                        CardUpdater.NotificationDb.softDeleteMessage(notifications.get(pos).getId());
                        Timber.tag(this.logTag).d("Soft delete message id [%s] from the db.", notifications.get(pos).getId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        com.raygun.raygun4android.RaygunClient.send(new Throwable("Exception thrown when deleting an in-app message from the local db."));
                    }
                }
                /* Offer an undo; the deletion is made permanent once the snackbar is dismissed */
                String message = "Your selected message has been deleted";
                // Exactly one row gives the singular text; any other size uses the count, so two
                // rows read "2 messages have been deleted".
                if (list.size() != 1) {
                    message = String.format("%d messages have been deleted", list.size());
                }

                Snackbar snack = Snackbar.make(this.coordinatorLayout, message, Snackbar.LENGTH_LONG);
                // The ids are cleared first because the snackbar still dismisses after its action
                // is tapped. onDismissed then records Deleted stats for an empty list.
                snack.setAction("Undo", new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        iamIdsRemoved.clear();
                        undoDelete(v);
                    }
                });
                // The dismissal event is not checked, so a timeout, a swipe, an undo tap or a
                // replacing snackbar all run deleteMarked and a reload.
                snack.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);

                        deleteMarked(iamIdsRemoved);
                        loadFromDb();
                    }
                });
                snack.show();
            }
        }
    }

    /**
     * hardDeleteMessages takes no ids, so the rows it removes depend on the database's marked
     * state rather than on requestIds. The ids only drive the Deleted stats, which are skipped
     * entirely if the hard delete throws.
     */
    private final void deleteMarked(List<String> requestIds) {
        try {
            /* Delete all that were marked for deletion */
            CardUpdater.NotificationDb.hardDeleteMessages();
            Timber.tag(this.logTag).d("Deleted all marked messages from the db.");
            for (String requestId : requestIds) {
                CardUpdater.NotificationDb.addIamStat(requestId, IAMAppEventType.Deleted);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            com.raygun.raygun4android.RaygunClient.send(new Throwable("Exception thrown when deleting all marked messages from the local db."));
        }
    }

    /**
     * Restores the rows soft-deleted by softDeleteSelected. It must run before the snackbar's
     * onDismissed calls deleteMarked, and the action click ensures this order.
     */
    private final void undoDelete(View v) {
        try {
            /* The ones marked for deletion will be undeleted */
            CardUpdater.NotificationDb.undoMessageDelete();
            Timber.tag(this.logTag).d("All deleted marked messages have been undone.");
        } catch (Exception ex) {
            ex.printStackTrace();
            com.raygun.raygun4android.RaygunClient.send(new Throwable("Exception thrown when undoing deleted marked messages in the local db."));
        }
    }

    /**
     * A non-static inner class, so it reads and resets the activity's adapter and actionMode
     * fields directly.
     */
    public final class ActionModeCallback implements ActionMode.Callback {
        /* Inflates the action mode menu and disables pull to refresh */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater menuInflater;
            if (mode != null && (menuInflater = mode.getMenuInflater()) != null) {
                menuInflater.inflate(rpl.vircarda.R.menu.iam_list_action_mode, menu);
            }

            SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
            // While selection is active, pull-to-refresh stays off, so a reload cannot refill
            // notifications and shift the selected positions.
            iam_swipe_refresh.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that invalidate calls made no menu change.
            return false;
        }

        /* after an action item is selected by the user*/
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Integer itemId = item != null ? Integer.valueOf(item.getItemId()) : null;

            // Any item other than delete, or a null item, is left unhandled by returning false.
            if (itemId == null || itemId.intValue() != rpl.vircarda.R.id.iam_list_menu_action_delete) {
                return false;
            }
            // Deletion runs before finish, because finish triggers onDestroyActionMode, which
            // calls clearSelections before the selected positions could be read.
            softDeleteSelected();
            if (mode != null) {
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selections, re-enables refresh and reloads the list, so rows soft-deleted
            // by the action drop out of the visible list.
            if (adapter != null) {
                adapter.clearSelections();
            }

            SwipeRefreshLayout iam_swipe_refresh = (SwipeRefreshLayout) findCachedView(R.id.iam_swipe_refresh);
            iam_swipe_refresh.setEnabled(true);
            // Cleared so the next selection starts a new action mode instead of reusing this one.
            actionMode = null;
            loadFromDb();
        }
    }

}
