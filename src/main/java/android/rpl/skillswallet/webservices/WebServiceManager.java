/*
 * Builds and starts the app's server calls, each reporting through a WebServiceCallback with a
 * ResultStatus. Token-protected calls enter callSecureAPI, which answers OFFLINE or UNAUTHORISED
 * at once, sends with the current access token when it is valid, and otherwise refreshes the token
 * first. A call rejected as UNAUTHORISED is refreshed and retried once. Refreshing holds
 * AuthTokenManager's refresh lock across the asynchronous token request until
 * processRefreshTokenTaskAsync releases it. Calls made before login send AppMain.apiKey instead,
 * methods returning a response block on HttpRequest, and all calls share static base URLs that
 * notifyServerChange replaces.
 */
package android.rpl.skillswallet.webservices;

import app.storage.facade.CardUpdater;
import app.cards.util.EnvUtils;
import app.webservice.ResultStatus;
import app.webservice.WebServiceCallback;
import app.webservice.WebServiceTask;

import android.content.Context;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.AuthTokenManager;
import android.rpl.skillswallet.models.IAMStat;
import android.rpl.skillswallet.services.Loader;
import android.rpl.skillswallet.webservices.auth.GetTokenResponse;
import android.rpl.skillswallet.webservices.auth.SecurePingRequest;
import android.rpl.skillswallet.webservices.auth.SecurePingResponse;
import android.rpl.skillswallet.webservices.okhttp.HttpRequest;
import android.text.TextUtils;
import android.util.Log;

import crash.reporting.core.ErrorReporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class WebServiceManager {
    private static String TAG = "WebSvcMgr";

    /**
     * Initialised in declaration order when the class loads, so UriAuth and Uri see hostName
     * already set; after that only notifyServerChange changes these three.
     */
    private static String hostName = AppMain.serverUrl;
    private static String UriAuth = hostName;
    /**
     * UriAuth is the root used for the token endpoint, Uri adds "api/" for everything else; a root
     * R gives R + "token" and R + "api/Account/GetAccountInfo", so the root must end with a slash.
     */
    private static String Uri = hostName + "api/";

    /**
     * The endpoint is relative to Uri, e.g. "Swipe/GetSwipes" becomes Uri + "Swipe/GetSwipes".
     * Null is passed where the pre-login calls pass AppMain.apiKey, and callers add the bearer
     * header with setAuthorization before executing.
     */
    private static WebServiceTask getSecureAPIRequestAsyncTask(String taskID, String endpoint, Object body, Class responseType, WebServiceCallback callback) {
        return new WebServiceTask(taskID, (Uri + endpoint), body, responseType, callback, null);
    }

    /**
     * Checks run in order and stop at the first failure: no network gives OFFLINE with message "",
     * then no refresh token gives UNAUTHORISED with a null message, and neither sends anything. A
     * null callback is accepted and the result is dropped.
     */
    private static void callSecureAPI(final String taskID, final String endpoint, final Object body, final Class responseType, final WebServiceCallback callback) {
        Timber.tag(TAG).d("callSecureAPI for task [%s]. Has server token = [%s]", taskID, AuthTokenManager.refreshToken != null);

        if (!EnvUtils.isNetworkConnected(AppMain.getInstance())) {
            if (callback != null) {
                callback.onResult(taskID, null, ResultStatus.OFFLINE, body, "");
            }
            return;
        }

        // Check if refresh token is still valid, return UNAUTHORISED if it's not
        if (!AuthTokenManager.hasRefreshToken()) {
            Timber.tag(TAG).d("RefreshToken NOT valid - need to login");
            if (callback != null) {
                callback.onResult(taskID, null, ResultStatus.UNAUTHORISED, body, null);
            }
            return;
        }

        // An expired access token is refreshed before the first send rather than waiting for the
        // server to reject the call.
        if (AuthTokenManager.isAccessTokenValid()) { // Is token still valid?
            callSecureAPIUsingExistingToken(taskID, endpoint, body, responseType, callback);
        } else { // refresh access token
            WebServiceTask refreshableTask = getSecureAPIRequestAsyncTask(taskID, endpoint, body, responseType, callback);
            callSecureAPIWithTokenRefresh(refreshableTask);
        }
    }

    /**
     * The wrapping callback intercepts UNAUTHORISED and replays the call through a token refresh;
     * every other status goes to the caller under the original taskID.
     */
    private static void callSecureAPIUsingExistingToken(final String taskID, final String endpoint, final Object body, final Class responseType, final WebServiceCallback callback) {
        Timber.tag(TAG).d("Calling %s", taskID);
        // Create a Refreshable task to handle auth errors
        WebServiceTask task = getSecureAPIRequestAsyncTask(taskID, endpoint, body, responseType, (requestID, result, status, requestBody, message) -> {
            if (status == ResultStatus.UNAUTHORISED) {
                // The retry task carries the caller's callback directly, so a second rejection
                // reaches the caller instead of triggering another refresh, which limits this path
                // to one retry.
                WebServiceTask refreshableTask = getSecureAPIRequestAsyncTask(taskID, endpoint, body, responseType, callback);
                callSecureAPIWithTokenRefresh(refreshableTask);
            } else {
                if (callback != null) {
                    callback.onResult(taskID, result, status, requestBody, message);
                }
            }
        });
        // The header is read at send time, so it reflects whichever token AuthTokenManager holds
        // now.
        task.setAuthorization(AuthTokenManager.getAuthorizationHeader());
        Timber.tag(TAG).d("Calling https %s", task.getRequestId());
        task.execute();
    }

    /**
     * Being static synchronized, threads enter one at a time on the class lock. The original task
     * is executed only after a header from a stored or newly refreshed token is set on it.
     */
    private static synchronized void callSecureAPIWithTokenRefresh(final WebServiceTask refreshableTask) {
        Timber.tag(TAG).d("Need to refresh the token. Attempt to get a lock...");
        // Check to access token is refreshed from the time that we knew the token was invalid.
        // If refreshTokenBeforeWait != current token, it's been refreshed so don't refresh it again
        String refreshTokenBeforeWait = AuthTokenManager.refreshToken;

        // Wait up to MAX_WAITS seconds for the refresh lock.
        boolean successfullyLocked = false;
        // Each failed try sleeps one second, so the wait lasts about 30 seconds at most; an
        // interrupt ends the wait early and is treated as not getting the lock.
        final int MAX_WAITS = 30;
        int waitCount = 0;
        while (waitCount < MAX_WAITS) {
            waitCount++;
            if (AuthTokenManager.tryAcquireRefreshLock()) {
                successfullyLocked = true;
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }

        // Without the lock the caller gets FAILED rather than UNAUTHORISED, and waitCount in the
        // logged message is the number of tries made.
        if (!successfullyLocked) {
            Timber.tag(TAG).d("WARNING: Unable to get a lock.");

            ErrorReporter.logException(new Throwable("Unable to obtain a refresh token lock after waiting [" + Integer.toString(waitCount) + "] seconds."));

            // Return callback to auth fail
            if (refreshableTask.getCallback() != null) {
                refreshableTask.getCallback().onResult(refreshableTask.getRequestId(), null, ResultStatus.FAILED, refreshableTask.getRequestBody(), null);
            }
            return;
        }

        Log.d("tst1", "Auth token lock received");

        try {
            // Recheck for token refresh here
            if (refreshTokenBeforeWait != null) {
                // A different non-null refresh token means another thread stored new tokens while
                // this one waited, so the task is sent with the new header and no second refresh
                // is requested. If the token was null before waiting, this check is skipped and a
                // refresh is always requested.
                String currentRefreshToken = AuthTokenManager.refreshToken;
                if (currentRefreshToken != null && !currentRefreshToken.equals(refreshTokenBeforeWait)) {
                    Timber.tag(TAG).d("Token has changed since lock request so no need to refresh it");
                    refreshableTask.setAuthorization(AuthTokenManager.getAuthorizationHeader());
                    Timber.tag(TAG).d("Calling https %s", refreshableTask.getRequestId());
                    refreshableTask.execute();
                    return;
                }
            }

            // The refresh grant sends AppPreferences.databaseKey as client_id, the same value
            // authenticateUser sends.
            String databaseKey = AppPreferences.databaseKey;
            String grantType = "refresh_token";

            String urlTokenEndpoint = UriAuth + "token";

            // Form-encoded body; refresh token R and key K give
            // "refresh_token=R&grant_type=refresh_token&client_id=K".
            String postOptionsData = "refresh_token=" + AuthTokenManager.refreshToken +
                    "&grant_type=" + grantType + "&client_id=" + databaseKey;

            Timber.tag(TAG).d("tst1%s", "Requesting new token from the server...");
            // Posted straight to UriAuth + "token", outside callSecureAPI; its outcome and the
            // waiting task are handed to processRefreshTokenTaskAsync, which then owns releasing
            // the lock.
            WebServiceTask task = new WebServiceTask("refreshAuthToken", urlTokenEndpoint, postOptionsData, GetTokenResponse.class,
                    (requestID, result, status, requestBody, message) -> processRefreshTokenTaskAsync(status, result, requestBody, refreshableTask), null);

            task.execute();

        } catch (Exception ex) {
            // An exception before the token request starts releases the lock here so later
            // refreshes can proceed; nothing is reported to the task's callback in that case.
            AuthTokenManager.releaseRefreshLock();
        }
    }

    /**
     * Only SUCCESS with a GetTokenResponse stores the tokens and replays the original task with
     * the new header. The refresh lock is released in finally in every case, including when
     * storing or replaying throws.
     */
    private static void processRefreshTokenTaskAsync(ResultStatus status, Object result, Object body, WebServiceTask originalServiceRequestTask) {
        Timber.tag(TAG).d("Token response received from the server...");
        boolean retried = false;
        try {
            if (status == ResultStatus.SUCCESS && GetTokenResponse.class.isInstance(result)) {
                AuthTokenManager.storeTokens((GetTokenResponse) result);

                // Refresh of the token was successful. Call original request again with the new token.
                originalServiceRequestTask.setAuthorization(AuthTokenManager.getAuthorizationHeader());
                Timber.tag(TAG).d("Calling https %s", originalServiceRequestTask.getRequestId());
                originalServiceRequestTask.execute();
                // Set only after execute returns, so an exception from storeTokens or execute
                // leaves it false and falls through to the failure callback.
                retried = true;
            }
        } catch (Exception ignored) {
        } finally {
            AuthTokenManager.releaseRefreshLock();
        }

        if (retried) {
            return;
        }

        // Fail callback
        WebServiceCallback callback = originalServiceRequestTask.getCallback();

        if (callback != null) {
            // A refused refresh, UNAUTHORISED or BAD_REQUEST, reaches the caller as UNAUTHORISED,
            // the same status callSecureAPI gives for a missing refresh token. Any other status,
            // including SUCCESS with a result of another type, is passed on with the refresh
            // call's result.
            if (status == ResultStatus.UNAUTHORISED || status == ResultStatus.BAD_REQUEST) {
                Timber.tag(TAG).d("Token refresh request returned UNAUTHORISED");
                callback.onResult(originalServiceRequestTask.getRequestId(), null, ResultStatus.UNAUTHORISED, originalServiceRequestTask.getRequestBody(), null);
            } else {
                callback.onResult(originalServiceRequestTask.getRequestId(), result, status, originalServiceRequestTask.getRequestBody(), null);
                Timber.tag(TAG).d("Token refresh request return is not HANDLED");
            }
        }
    }


    // ----------------------------------- Start Auth Methods ----------------------------------- //
    // --------------------------- Special calls to the auth controllers ----------------------- //

    public static void authenticateUser(String taskId, WebServiceCallback callback,
                                        String email, String password) {
        // Password grant against UriAuth + "token" with no bearer header and no network check;
        // databaseKey is sent both as client_id and tag. The callback receives the
        // GetTokenResponse, and the tokens are not stored here.
        String clientID = AppPreferences.databaseKey;
        String postOptionsData = "username=" + android.net.Uri.encode(email, "UTF-8") + "&password=" + android.net.Uri.encode(password) +
                "&grant_type=password" + "&client_id=" + clientID + "&tag=" + clientID;

        new WebServiceTask(taskId, UriAuth + "token", postOptionsData, GetTokenResponse.class, callback, null).execute();
    }

    // ----------------------------- End Auth Methods ----------------------------------- //

    public static void SecurePing(String taskId, WebServiceCallback callback) {
        String value = "A value";
        // The payload is a fixed value, so the outcome depends only on the token path and the
        // server.
        callSecureAPI(taskId, "ServiceAdmin/SecurePing", new SecurePingRequest(value), SecurePingResponse.class, callback);
    }

    public static void changeEmailAddress(String taskId, WebServiceCallback callback, String newEmailAddress, String password) {
        callSecureAPI(taskId, "Account/ChangeEmailAddress", new ChangeEmailAddressRequest(newEmailAddress, password), ChangeEmailAddressResponse.class, callback);
    }

    public static void changePassword(String taskId, WebServiceCallback callback, String oldPassword, String newPassword) {
        callSecureAPI(taskId, "Account/ChangePassword", new ChangePasswordRequest(oldPassword, newPassword), ChangePasswordResponse.class, callback);
    }

    public static void deleteAccount(String taskId, WebServiceCallback callback, String password) {
        callSecureAPI(taskId, "account/DeleteAccount", new DeleteAccountRequest(password), DeleteAccountResponse.class, callback);
    }

    public static void enrolCard(String taskId, WebServiceCallback callback, String globalSchemeId, String schemeMemberNumber) {
        callSecureAPI(taskId, "v2/SchemeEnrolment/EnrolCard", new EnrolCardRequest(globalSchemeId, schemeMemberNumber), EnrolCardResponse.class, callback);
    }

    /**
     * GET authorised with AppMain.apiKey rather than a bearer token, and callback must not be
     * null. fileId is passed back as the request body in every result so the caller can match the file
     * id. It is URL-encoded and appended straight to the scheme's endpoint, so that endpoint must
     * end where the id belongs.
     */
    public static void fileDownloadItemAttachment(Context context, long schemeID, String taskId, WebServiceCallback callback, String fileId) {
        if (!EnvUtils.isNetworkConnected(context)) {
            callback.onResult(taskId, null, ResultStatus.OFFLINE, fileId, "");
            return;
        }

        // The endpoint comes from the local scheme record, not from Uri, so notifyServerChange
        // does not affect it.
        String dataJSONEndpoint = CardUpdater.SchemeDb.getDataJsonEndpoint(schemeID);
        // A null or empty endpoint answers BAD_REQUEST with a message naming the scheme and file
        // ids, and no request is made.
        if (TextUtils.isEmpty(dataJSONEndpoint)) {
            callback.onResult(taskId, null, ResultStatus.BAD_REQUEST, fileId,
                    String.format("The dataJSON endpoint for scheme id [%s] is empty, so unable to request file id [%s] from the scheme owner (Acme/Trainsure). Scheme details can be resolved using the fileid [%s] in the scheme owner db.", schemeID, fileId, fileId));
            return;
        }

        WebServiceTask task = new WebServiceTask(taskId, dataJSONEndpoint + android.net.Uri.encode(fileId, "UTF-8"), null, FileDownloadItemAttachmentResponse.class, callback, AppMain.apiKey);
        // Must come before execute so the request goes out as a GET with no body.
        task.switchToGet();
        task.execute();
    }


    public static void forgottenUsername(Context context, String taskId, WebServiceCallback callback, String mobileNumberCountryCode, String mobileNumber) {
        // Unlike callSecureAPI, the offline branch calls the callback without a null check, so
        // callback must not be null; the body reported back is null, not the request.
        if (!EnvUtils.isNetworkConnected(context)) {
            callback.onResult(taskId, null, ResultStatus.OFFLINE, null, "");
            return;
        }

        ForgottenUsernameRequest request = new ForgottenUsernameRequest(mobileNumberCountryCode, mobileNumber);
        new WebServiceTask(taskId, Uri + "Registration/ForgottenUserName", request, ForgottenUsernameResponse.class, callback, AppMain.apiKey).execute();
    }

    public static void getAccountInfo(String taskId, WebServiceCallback callback) {
        // Sends a null body, so the request carries only the bearer token.
        callSecureAPI(taskId, "Account/GetAccountInfo", null, GetAccountInfoResponse.class, callback);
    }

    public static void getAppConfig(String taskId, WebServiceCallback callback) {
        // The stored push device token is read on every call and is also written to the debug log.
        String deviceToken = AppPreferences.getGcmDeviceToken(AppMain.getInstance());

        GetAppConfigRequest request = new GetAppConfigRequest(deviceToken);
        Timber.tag(TAG).d("GetAppConfig with deviceToken: " + request.deviceToken);
        callSecureAPI(taskId, "v2/Registration/GetAppConfig", request, GetAppConfigResponse.class, callback);
    }

    public static void appDeviceTokenHasChanged(String taskId, WebServiceCallback callback, String appID, String newDeviceToken) {
        callSecureAPI(taskId, "registration/AppDeviceTokenHasChanged", new DeviceTokenHasChangedRequest(appID, newDeviceToken), DeviceTokenHasChangedResponse.class, callback);
    }

    public static void getCardData(String taskId, WebServiceCallback callback, String serialNumber, String globalSchemeID) {
        callSecureAPI(taskId, "v2/CardData/GetCardData", new GetCardDataRequest(serialNumber, globalSchemeID), GetCardDataResponse.class, callback);
    }

    public static void getCardManifest(String taskId, WebServiceCallback callback) {
        Log.d("TOK", "getCardManifest");
        callSecureAPI(taskId, "CardData/GetCardManifest", null, GetCardManifestResponse.class, callback);
    }

    public static void getIAM(String taskId, WebServiceCallback callback, Long deltaToken) {
        Timber.tag(TAG).d("Getting IAMs with delta-token %s", deltaToken);
        // deltaToken may be null and is placed in the request body unchanged.
        callSecureAPI(taskId, "inappmessage/getIAM", new GetIAMRequest(deltaToken), GetIAMResponse.class, callback);
    }

    public static void getLoadCardList(String taskId, WebServiceCallback callback, String schemeMemberNumber, String globalSchemeID) {
        callSecureAPI(taskId, "v2/CardData/GetLoadCardList", new GetLoadCardListRequest(schemeMemberNumber, globalSchemeID), GetLoadCardListResponse.class, callback);
    }

    /**
     * Blocks until HttpRequest.post returns and gives back its parsed response; it sends the API
     * key, checks no refresh token and makes no offline check.
     */
    public static GetRegionInfoResponse getRegionInfo(Context context) {
        String url = Uri + "registration/GetRegionInfo";
        HttpRequest httpRequest = new HttpRequest(context, url, AppMain.apiKey);
        return httpRequest.post(null, GetRegionInfoResponse.class);
    }

    public static GetRenderImagesResponse getRenderImagesSync(Context context, String globalSchemeId, String deltaToken) {
        // Built from AppMain.serverUrl, not hostName, and adds deltaToken only when non-empty;
        // scheme S1 with token 42 gives <server>schemes/S1/render-resources?deltaToken=42, while a
        // null or empty token leaves the query off.
        String url = String.format("%sschemes/%s/render-resources%s", AppMain.serverUrl, globalSchemeId, TextUtils.isEmpty(deltaToken) ? "" : "?deltaToken=" + deltaToken);
        HttpRequest httpRequest = new HttpRequest(context, url, Loader.getNativeText(9));
        return httpRequest.get(null, GetRenderImagesResponse.class);
    }

    public static GetRenderItemsResponse getRenderItemsSync(Context context, String globalSchemeId, String deltaToken) {
        // Same URL shape as getRenderImagesSync, with render-data in place of render-resources.
        String url = String.format("%sschemes/%s/render-data%s", AppMain.serverUrl, globalSchemeId, TextUtils.isEmpty(deltaToken) ? "" : "?deltaToken=" + deltaToken);
        HttpRequest httpRequest = new HttpRequest(context, url, Loader.getNativeText(9));
        return httpRequest.get(null, GetRenderItemsResponse.class);
    }

    public static void getSchemeInfo(String taskId, WebServiceCallback callback, String globalSchemeId) {
        callSecureAPI(taskId, "v2/SchemeEnrolment/GetSchemeInfo", new GetSchemeInfoRequest(globalSchemeId), GetSchemeInfoResponse.class, callback);
    }

    public static void getSwipes(String taskId, WebServiceCallback callback, Date lastSwipeDateTime) {
        callSecureAPI(taskId, "Swipe/GetSwipes", new GetSwipesRequest(lastSwipeDateTime), GetSwipesResponse.class, callback);
    }

    /**
     * Replaces the shared base URLs for every later call; tasks already created keep the URL
     * string they were built with. The new value must end with a slash, since paths are appended
     * directly.
     */
    public static void notifyServerChange(String newServerUrl) {
        // Set the new URLs
        hostName = newServerUrl;
        UriAuth = hostName;
        Uri = hostName + "api/";
    }

    public static void postIAMStats(String taskId, WebServiceCallback callback, List<IAMStat> IAMStats) {
        // A null list is dropped silently: no request is made and the callback is never called.
        if (IAMStats == null)
            return;

        callSecureAPI(taskId, "inappmessage/postIAMStats", new PostIAMStatsRequest(IAMStats), PostIAMStatsResponse.class, callback);
    }

    public static void registerAppExistingAccount(Context context, String taskId, WebServiceCallback callback, RegisterAppExistingAccountRequest request) {
        // Callback must not be null; when offline the request object itself is reported back as
        // the body.
        if (!EnvUtils.isNetworkConnected(context)) {
            callback.onResult(taskId, null, ResultStatus.OFFLINE, request, "");
            return;
        }

        // Authorised by AppMain.apiKey rather than a bearer token, so no refresh token is checked
        // first.
        new WebServiceTask(taskId, Uri + "registration/RegisterAppExistingAccount", request, RegisterAppExistingAccountResponse.class, callback, AppMain.apiKey).execute();
    }

    public static void registerAppNewAccount(Context context, String taskId, WebServiceCallback callback, RegisterAppNewAccountRequest request) {
        if (!EnvUtils.isNetworkConnected(context)) {
            callback.onResult(taskId, null, ResultStatus.OFFLINE, request, "");
            return;
        }

        new WebServiceTask(taskId, Uri + "registration/RegisterAppNewAccount", request, RegisterAppNewAccountResponse.class, callback, AppMain.apiKey).execute();
    }

    public static void resetPassword(Context context, String taskId, WebServiceCallback callback, String emailAddress, String sessionID, String newPassword, String pin) {
        // When offline the callback gets null as the body, so the arguments cannot be recovered
        // from the result.
        if (!EnvUtils.isNetworkConnected(context)) {
            callback.onResult(taskId, null, ResultStatus.OFFLINE, null, "");
            return;
        }

        ResetPasswordRequest request = new ResetPasswordRequest(emailAddress, sessionID, newPassword, pin);
        new WebServiceTask(taskId, Uri + "Registration/ResetPassword", request, ResetPasswordResponse.class, callback, AppMain.apiKey).execute();
    }

    public static void resetPasswordInitialise(Context context, String taskId, WebServiceCallback callback, String eMailAddress) {
        if (!EnvUtils.isNetworkConnected(context)) {
            callback.onResult(taskId, null, ResultStatus.OFFLINE, null, "");
            return;
        }

        ResetPasswordInitialiseRequest request = new ResetPasswordInitialiseRequest(eMailAddress);
        new WebServiceTask(taskId, Uri + "Registration/ResetPasswordInitialise", request, ResetPasswordInitialiseResponse.class, callback, AppMain.apiKey).execute();
    }

    public static void resetPasswordSendPIN(Context context, String taskId, WebServiceCallback callback, String emailAddress, String sessionID, String mobileID) {
        if (!EnvUtils.isNetworkConnected(context)) {
            callback.onResult(taskId, null, ResultStatus.OFFLINE, null, "");
            return;
        }

        ResetPasswordSendPINRequest request = new ResetPasswordSendPINRequest(emailAddress, sessionID, mobileID);
        new WebServiceTask(taskId, Uri + "Registration/ResetPasswordSendPIN", request, ResetPasswordSendPINResponse.class, callback, AppMain.apiKey).execute();
    }

    public static SendResultEmptyResponse sendResult(Context context, String url) {
        // GETs the given full URL as is, not joined to Uri, with null in place of the API key, and
        // blocks for the parsed result.
        HttpRequest httpRequest = new HttpRequest(context, url, null);
        return httpRequest.get(null, SendResultEmptyResponse.class);
    }

    public static void unenrolCard(String taskId, WebServiceCallback callback, ArrayList<CardToUnEnrol> cardsToUnEnrol) {
        Log.d("TOK", "unenrolCard");
        // The list is sent as given; an empty or null list is not filtered out here.
        UnenrolCardRequest request = new UnenrolCardRequest();
        request.cardsToUnEnrol = cardsToUnEnrol;
        callSecureAPI(taskId, "SchemeEnrolment/UnenrolCard", request, UnenrolCardResponse.class, callback);
    }

    public static void updateAccountDetails(String taskId, WebServiceCallback callback, String mobileNumberCountryCode, String mobileNumber) {
        callSecureAPI(taskId, "Account/UpdateAccountDetails", new UpdateAccountDetailsRequest(mobileNumberCountryCode, mobileNumber), UpdateAccountDetailsResponse.class, callback);
    }

    public static void verifySchemeMember(String taskId, WebServiceCallback callback, String registrationNumber, Map<String, String> verificationDataPoints) {
        // verificationDataPoints become the request's verificationValues, and the answer is parsed
        // as VerifySchemeMemberResponse.
        callSecureAPI(taskId, "v2/SchemeEnrolment/VerifySchemeMember", new VerifySchemeMemberRequest(registrationNumber, verificationDataPoints), VerifySchemeMemberResponse.class, callback);
    }

    public static VerifySchemeMemberCheckResponse verifySchemeMemberCheck(Context context, VerifySchemeMemberCheckRequest request) {
        // Blocking variant sent with the API key instead of a token; the response object is built
        // from the raw text, status code and message that HttpRequest receives.
        String url = Uri + "v2/SchemeEnrolment/VerifySchemeMemberCheck";
        HttpRequest httpRequest = new HttpRequest(context, url, AppMain.apiKey);
        return httpRequest.post(request, VerifySchemeMemberCheckResponse.class);
    }
}
