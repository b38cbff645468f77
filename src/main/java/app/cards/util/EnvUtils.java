/*
 * Holds runtime checks for activity and network state, and applies a fetched app config.
 * applyAppConfig copies the non-empty config fields into app state and then sends the account info
 * request. The request's callback reports bad result codes to Raygun and hands the response to
 * saveAccountInfoAsync, which runs saveAccountInfo on an RxJava io thread so the database write
 * stays off the caller's thread.
 */
package app.cards.util;

import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.rpl.skillswallet.backgroundservices.RenderResourcesRefreshTask;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.webservices.GetAccountInfoResponse;
import android.rpl.skillswallet.webservices.GetAppConfigResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.text.TextUtils;

import com.raygun.raygun4android.RaygunClient;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class EnvUtils {

    private final static String logTag = EnvUtils.class.getSimpleName();

    public static boolean isActivityAlive(Activity activity) {
        if (activity == null)
            return false;

        // isDestroyed is only checked from JELLY_BEAN_MR2 on; on older releases an activity counts
        // as alive unless it is finishing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (activity.isDestroyed())
                return false;
        }

        if (activity.isFinishing())
            return false;

        return true;
    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return false;
        }

        NetworkInfo.State networkState = activeNetwork.getState();

        // CONNECTING also counts as connected, so callers may go ahead before the link is fully
        // up; no active network gives false.
        return (networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING);
    }

    /**
     * Null or empty response fields leave the current server message and region config as they were.
     * The account info request is always sent. The render refresh starts only when startServices
     * is true.
     */
    public static void applyAppConfig(Context context, GetAppConfigResponse response, boolean startServices) {
        // response is read without a null check, so callers must pass a non-null config.
        if (!TextUtils.isEmpty(response.inAppMessageFromServer))
            AppMain.serverMessage = response.inAppMessageFromServer;

        if (!TextUtils.isEmpty(response.regionConfig))
            AppPreferences.setRegionConfig(context, response.regionConfig);

        requestAccountInfo();

        if (startServices) {
            Intent refreshIntent = new Intent(context, RenderResourcesRefreshTask.class);
            RenderResourcesRefreshTask.startRenderRefresh(context, refreshIntent);
        }
    }

    private static void onAccountInfoResponse(
            Object responseObject,
            ResultStatus resultStatus,
            Object webServiceContext,
            String jsonResponse) {

        Timber.tag(logTag).d("Account info response received from server...");

        // OFFLINE is treated like SUCCESS for reporting only. In every case the response is still
        // handed on, and saveAccountInfo filters out the ones it cannot use.
        if (resultStatus != ResultStatus.SUCCESS && resultStatus != ResultStatus.OFFLINE)
            RaygunClient.send(new Throwable("Failed response code received for webservice call GetAccountInfo. If problem persists please investigate."));

        try {
            // The cast throws if the response object has another type; that is caught here and
            // reported instead of reaching the web service callback.
            saveAccountInfoAsync((GetAccountInfoResponse) responseObject);
        } catch (Exception e) {
            RaygunClient.send(new Throwable("Unexpected error calling processing a GetAccountInfoResponse during startup."));
        }
    }

    @SuppressLint("CheckResult")
    private static void saveAccountInfoAsync(final GetAccountInfoResponse webServiceResponse) {
        // The Boolean result is discarded; it exists only because fromCallable needs a value to
        // emit.
        Single.fromCallable(() -> EnvUtils.saveAccountInfo(webServiceResponse))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }


    private static Boolean saveAccountInfo(GetAccountInfoResponse webServiceResponse) {
        // Null, unsuccessful or email-less responses are skipped and leave the stored account
        // untouched.
        if (webServiceResponse == null ||
                !webServiceResponse.success ||
                TextUtils.isEmpty(webServiceResponse.emailAddress)) {
            return false;
        }

        Timber.tag(logTag).d("Updating db account info from server...");

        try {
            CardUpdater.RplAccountDb.updateAccount(
                    webServiceResponse.emailAddress,
                    webServiceResponse.mobileNumberCountryCode,
                    webServiceResponse.mobileNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
            RaygunClient.send(new Throwable("Unexpected error updating user's account details.", ex));
        }

        // true is returned even if the update threw, since that failure has already been reported.
        return true;
    }

    private static void requestAccountInfo() {
        Timber.tag(logTag).d("Requesting account info from server...");
        // The callback drops the request name and passes the rest on to onAccountInfoResponse.
        WebServiceManager.getAccountInfo("getAccountInfo",
                (requestName, responseObject, resultStatus, webServiceContext, jsonResponse) ->
                        onAccountInfoResponse(responseObject, resultStatus, webServiceContext, jsonResponse));
    }
}
