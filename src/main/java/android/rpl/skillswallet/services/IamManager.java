/*
 * Downloads in-app messages with the stored delta token, turns each one into a ServerNotification,
 * stores them off the main thread and reports to the IamCallback on the main thread. The path runs
 * fetchIams, handleIamResponse, processIamResponse, then addIamList on the io scheduler, and ends
 * in notifyAddComplete or notifyError. A bad status or a wrong response type goes to onError, and
 * an empty message list goes straight to onComplete. Only a successful store also starts the stats
 * sync. The shared static statsSync posts locally kept IAM stats and deletes them once the server
 * confirms.
 */
package android.rpl.skillswallet.services;

import app.error.IamErrorException;
import app.storage.facade.CardUpdater;
import app.core.data.refresh.IamCallback;
import app.webservice.ResultStatus;
import app.webservice.WebServiceCallback;

import android.annotation.SuppressLint;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.models.IAM;
import android.rpl.skillswallet.models.IAMStat;
import android.rpl.skillswallet.models.ServerNotification;
import android.rpl.skillswallet.models.ServerNotificationData;
import android.rpl.skillswallet.webservices.GetIAMResponse;
import android.rpl.skillswallet.webservices.PostIAMStatsRequest;
import android.rpl.skillswallet.webservices.PostIAMStatsResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;

import com.google.gson.Gson;

import io.reactivex.Single;

import kotlin.jvm.functions.Function1;

import java.util.List;

import timber.log.Timber;

// The callback on the IamCallback interface is called once all IAM data has been processed
// or in case of an error.
public final class IamManager {

    /**
     * One instance shared by every IamManager, syncIamStats and StatsSyncCallback, so a post
     * result comes back to the same handler that sent it.
     */
    public static final IamStatsSync statsSync = new IamStatsSync();
    
    private final IamCallback callback;

    public IamManager(IamCallback _onTaskComplete) {
        this.callback = _onTaskComplete;
    }

    private void storeIams(List<? extends IAM> iamList) throws IamErrorException {
        // Messages are stored one at a time in list order; the first failing insert ends the loop,
        // so later messages are not attempted.
        for (IAM iam : iamList) {
            // A payload that Gson cannot parse throws an exception that skips the
            // IamErrorException wrapping and reaches notifyError through addIamList's error path.
            ServerNotificationData parsedIamData = new Gson()
                    .fromJson(iam.iamDataPayLoad, ServerNotificationData.class);

            // The read flag is stored as 1 or 0; title, message and IAM timestamp come from the
            // message itself, and the rest comes from its parsed payload.
            ServerNotification serverNotification = new ServerNotification(
                    parsedIamData.id, parsedIamData.timestamp, iam.title, iam.message,
                    parsedIamData.globalSchemeId, parsedIamData.logoType, iam.iamTimestamp,
                    iam.isRead ? 1 : 0, parsedIamData.richNotificationOptions, null);
            try {
                CardUpdater.NotificationDb.addNotification(serverNotification);
            } catch (Exception e) {
                throw new IamErrorException("Failed to commit an IAM to the database. See custom exception data for details of the IAM.", e, iam);
            }
        }
    }

    /**
     * Runs inside the background Single; it returns true once every message is stored, and any
     * failure becomes the Single's error.
     */
    private boolean addIamList(List<? extends IAM> iamList) throws Exception {
        try {
            storeIams(iamList);
            return true;
        } catch (IamErrorException e) {
            throw new Exception("Failed to add an IAM to the db.", e);
        }
    }

    private void notifyError(Throwable e) {
        callback.onError(new Exception("Failed to add an IAM to the db.", e));
    }

    /**
     * The stats sync is started first but runs on its own io thread, so onComplete does not wait
     * for it.
     */
    private void notifyAddComplete(boolean isSuccessful) {
        statsSync.syncStats();
        callback.onComplete();
    }

    @SuppressLint("CheckResult")
    private void handleIamResponse(Object response, ResultStatus resultStatus, Object request, String errorMessage) {
        // Only exceptions thrown synchronously are caught here; errors in the background insert
        // arrive through the error consumer instead.
        try {
            if (!(response instanceof GetIAMResponse)) {
                callback.onError(new Exception("Unexpected response type returned by getIAM API call."));
                return;
            }

            processIamResponse((GetIAMResponse) response, resultStatus);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    @SuppressLint("CheckResult")
    private void processIamResponse(final GetIAMResponse response, ResultStatus resultStatus) throws Exception {
        if (resultStatus != ResultStatus.SUCCESS) {
            callback.onError(new Exception("A GetIAM API request to the server failed - " +
                                           "HTTP response code was not successful."));
            return;
        }
        
        // With nothing to store, onComplete is called directly and no stats sync is started.
        if (response.inAppMessages == null || response.inAppMessages.size() == 0) {
            callback.onComplete();
            return;
        }
        
        //
        // We have IAMs to process -> the db insert runs on a background
        // scheduler and the result is handled on the main thread.
        //

        Single.fromCallable(() -> IamManager.this.addIamList(response.inAppMessages)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ConsumerAdapter(new Function1() {
            // Runs on the main thread because of observeOn; the Boolean from addIamList is unboxed
            // here.
            public Object invoke(Object o) {
                handleSuccess(((Boolean) o).booleanValue());
                return kotlin.Unit.INSTANCE;
            }

            public final void handleSuccess(boolean isSuccessful) {
                IamManager.this.notifyAddComplete(isSuccessful);
            }
        }), new ConsumerAdapter(new Function1() {
            // Receives any throwable from the background insert and passes it to notifyError,
            // which wraps it once more for the callback.
            public Object invoke(Object o) {
                handleError((Throwable) o);
                return kotlin.Unit.INSTANCE;
            }

            public final void handleError(Throwable e) {
                IamManager.this.notifyError(e);
            }
        }));
    }

    public final void fetchIams() {
        // The delta token is read from preferences at call time; nothing in this class updates it.
        WebServiceManager.getIAM("getIAM", new WebServiceCallback() {
            @Override
            public final void onResult(String requestName, Object response, ResultStatus resultStatus, Object request, String errorMessage) {
                IamManager.this.handleIamResponse(response, resultStatus, request, errorMessage);
            }
        }, AppPreferences.getIamDeltaToken());
    }

    /**
     * Static entry point that syncs stats without needing an IamManager or its callback.
     */
    @SuppressLint("CheckResult")
    public static final void syncIamStats() {
        statsSync.syncStats();
    }

    /**
     * Posts locally stored IAM stats to the server and handles the result.
     */
    public static final class IamStatsSync {

        private static final String TAG = "IAMMan";

        public final void handleStatsResponse(Object response, ResultStatus resultStatus, Object request, String errorMessage) {
            // All five checks must hold. The stats deleted are taken from the request that was
            // posted, not from the response.
            if (response != null && resultStatus == ResultStatus.SUCCESS &&
                    response instanceof PostIAMStatsResponse &&
                    request instanceof PostIAMStatsRequest &&
                    ((PostIAMStatsResponse) response).getSuccess()) {

                Timber.tag(TAG).d("IAMStats sync successful");

                CardUpdater.NotificationDb.deleteIamStats(((PostIAMStatsRequest) request).iamStats);

            } else {
                Timber.tag(TAG).d("IAMStats sync failed.");
            }
        }

        /**
         * Runs on the io thread via StatsSyncTask. An empty stats list sends no request; otherwise
         * every stored stat goes in one post whose result reaches handleStatsResponse through
         * StatsSyncCallback.
         */
        final void postPendingStats() {
            List<IAMStat> currentStats = CardUpdater.NotificationDb.getIamStats();

            if (currentStats.size() == 0) {
                return;
            }

            WebServiceManager.postIAMStats("postIAMStats", StatsSyncCallback.INSTANCE, currentStats);
        }

        /**
         * Only starts the work: the Single's value is discarded, and the server reply is handled
         * later through the web-service callback.
         */
        @SuppressLint("CheckResult")
        public final void syncStats() {
            Single.fromCallable(StatsSyncTask.INSTANCE).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
        }
    }
}
