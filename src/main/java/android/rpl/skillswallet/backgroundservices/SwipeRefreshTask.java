/*
 * Fetches swipe records from the web service and stores them locally, using two work items of this
 * same service. A "GetSwipes" item reads the stored last-update date, requests swipes with it, and
 * on success turns the response into a JSON string and enqueues a "SaveSwipes" item carrying it.
 * The "SaveSwipes" item rebuilds the response, inserts each swipe and stores the server's
 * lastUpdated value under the same preference key that the request reads. Each early stop or
 * failure sends the completion broadcast, and so does the end of a save. A fetch that hands off to
 * a save item leaves the broadcast to that item.
 */
package android.rpl.skillswallet.backgroundservices;

import app.cards.util.DialogUtils;

import android.content.Context;
import android.content.Intent;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.PrefKey;
import android.rpl.skillswallet.models.Swipe;
import android.rpl.skillswallet.webservices.GetSwipesResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.facade.CardUpdater.SwipeDb;
import app.webservice.ResultStatus;

import crash.reporting.core.ErrorReporter;
import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class SwipeRefreshTask extends JobIntentService {


    private String logTag = SwipeRefreshTask.class.getSimpleName();

    public SwipeRefreshTask() {
        super();
    }

    /**
     * The broadcast is local to the app and has no extras, so receivers learn only that the work
     * ended, not whether swipes were saved.
     */
    private void sendCompletedBroadcast() {
        Timber.tag(logTag).d("Get swipes complete...Broadcasting [BROADCAST_ACTION_SWIPE_REFRESH_TASK_COMPLETED]");
        Intent intent = new Intent("BROADCAST_ACTION_SWIPE_REFRESH_TASK_COMPLETED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService expects one fixed job ID per service class, so this value must stay the
        // same for every enqueue of this class, including the re-enqueue from queueSaveSwipes.
        enqueueWork(context, SwipeRefreshTask.class, 1002, intent);
    }

    private void requestSwipes() {
        // This is the date that saveSwipes advances only after a complete save, so a partly failed
        // save makes the next request use the same date again.
        Date lastDate = AppPreferences.getPrefDate(PrefKey.Swipes);
        WebServiceManager.getSwipes("GetSwipeData", (webServiceMethodName, response, resultStatus, request, errorMessage) -> {
            onSwipesResponse(webServiceMethodName, response, resultStatus, request, errorMessage);
        }, lastDate);
    }

    private void onSwipesResponse(String webServiceMethodName, Object response, ResultStatus resultStatus, Object request, String errorMessage) {
        handleSwipesResponse(response, resultStatus, request, errorMessage);
    }

    private void handleSwipesResponse(Object response, ResultStatus resultStatus, Object request, String errorMessage) {

        // Used only to name the expected type in the error report below.
        String requestedObject = GetSwipesResponse.class.getName();

        switch (resultStatus) {

            case SUCCESS:

                try {
                    // A response of another type throws ClassCastException here. Any exception
                    // from queueSaveSwipes also lands in the catch, which reports it, shows a
                    // toast and broadcasts completion.
                    GetSwipesResponse swipes = (GetSwipesResponse) response;
                    queueSaveSwipes(swipes);
                } catch (Exception e) {
                    ErrorReporter.logException(new Throwable("Unexpected exception handling webservice response for [" + requestedObject + "]", e));
                    DialogUtils.showToast(AppMain.getInstance(), "Unable to refresh the swipe list. Please try again later.", false);
                    sendCompletedBroadcast();
                }

                break;
            // Every status other than SUCCESS, offline or unauthorised alike, just ends the work
            // without retrying or touching the stored date.
            default:
                sendCompletedBroadcast();
        }
    }

    private void queueSaveSwipes(GetSwipesResponse response) {

        // A null response and a response with a null list are handled the same way.
        List<Swipe> swipesList = response != null ? response.swipes : null;

        if(swipesList == null) {

            Timber.tag(logTag).d("Warning: swipe response or swipe list was null.");

            sendCompletedBroadcast();
            return;
        }

        if(swipesList.size() == 0) {
            Timber.tag(logTag).d("No swipes returned by the server.");

            sendCompletedBroadcast();
            return;
        } else {
            Timber.tag(logTag).d("[%d] swipes returned by the server.", response.swipes.size());
        }

        // The list goes to the save item as a String intent extra, so it is serialized with Gson
        // here and deserialized with Gson in handleSaveSwipesIntent.
        String jsonResponse = null;

        try {
            Gson jsonMapper = new Gson();
            jsonResponse = jsonMapper.toJson(response);

        } catch (Exception e) {
            ErrorReporter.logException(new Throwable(logTag + " get swipes method failed to package swipe list response into JSON for the save swipes service intent", e));
            sendCompletedBroadcast();
            e.printStackTrace();

            return;
        }

        // The save runs as a separate work item of this service under the same job ID, after the
        // current item returns.
        Intent serviceIntent = new Intent(this, SwipeRefreshTask.class);
        serviceIntent.putExtra("SwipeRefreshTaskExtra_TaskName", "SaveSwipes");
        serviceIntent.putExtra("JSONResponse", jsonResponse);

        SwipeRefreshTask.enqueue(this, serviceIntent);
    }


    private void handleSaveSwipesIntent(Intent intent) {
        String jsonResponse = intent.getStringExtra("JSONResponse");

        try {
            Gson jsonMapper = new Gson();

            // A missing extra gives a null response, so saveSwipes throws on response.swipes. That
            // exception and any parse failure reach the catch, which reports the error and
            // broadcasts completion.
            GetSwipesResponse response = jsonMapper.fromJson(jsonResponse, GetSwipesResponse.class);

            saveSwipes(response);

        } catch (Exception e) {
            Log.d(logTag, "failed to re-hydrate swipe json.");
            ErrorReporter.logException(new Throwable(logTag + " save swipes method failed to hydrate a json GetSwipes response object", e));

            sendCompletedBroadcast();
        }
    }

    private void saveSwipes(GetSwipesResponse response) {

        // A null list ends the save without storing lastUpdated, so the next request uses the old
        // date.
        if(response.swipes == null) {
            sendCompletedBroadcast();
            return;
        }

        Log.d(logTag, "Save swipes started...");

        // An insert that returns 0 or throws does not stop the remaining swipes, but lastUpdated
        // is then kept, so the next request fetches the unsaved swipes again (a swipe already
        // stored is not added twice).
        boolean allSaved = true;
        for (Swipe swipe : response.swipes) {

            try {
                long saveResult = SwipeDb.addSwipe(swipe);

                if(saveResult == 0) {
                    ErrorReporter.logException(new Throwable("Unable to add a server synchronised swipe to the database"));
                    allSaved = false;
                }
            } catch (Exception e) {
                ErrorReporter.logException(new Throwable("Exception thrown when adding a server synchronised swipe to the database", e));

                allSaved = false;
            }
        }

        String swipesLastUpdated = response.lastUpdated;

        if(swipesLastUpdated != null && allSaved) {
            AppPreferences.setStringPref(swipesLastUpdated, PrefKey.Swipes);
        }

        Log.d(logTag, "Save swipes completed.");
        sendCompletedBroadcast();
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String taskName = intent.getStringExtra("SwipeRefreshTaskExtra_TaskName");
        Timber.tag(logTag).d("onHandleIntent task name %s", taskName);

        // Only the two names below do any work. Any other name ends the item with no request and
        // no broadcast.
        switch (taskName) {
            case "SaveSwipes":
                handleSaveSwipesIntent(intent);
                break;
            case "GetSwipes":
                requestSwipes();
                break;
        }
    }
}
