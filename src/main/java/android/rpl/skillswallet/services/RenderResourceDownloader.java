/*
 * Refreshes the render items and render images of one scheme, named by its management-server
 * scheme id, and tells a SchemeRefreshHandler whether the refresh worked. download checks that the
 * scheme exists locally with that id and is operational, then fetches both resources with the
 * scheme's stored delta tokens on an io-scheduler thread and combines them.
 * onRenderResourcesReceived judges the pair, stores it through saveRenderResources, and reports
 * HTTP, null-data and storage failures to Raygun; a thrown fetch goes to reportDownloadError
 * instead. Each path ends in one notifyListener call, made on the io thread when it follows the
 * fetch.
 */
package android.rpl.skillswallet.services;

import app.error.ConfigException;
import app.storage.facade.CardUpdater;
import app.core.cards.listeners.SchemeRefreshHandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.rpl.skillswallet.global.ApiEndpoint;
import android.rpl.skillswallet.models.RenderResourcesResponse;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.webservices.GetRenderImagesResponse;
import android.rpl.skillswallet.webservices.GetRenderItemsResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.rpl.skillswallet.webservices.okhttp.enumHttpResponseStatus;

import com.google.gson.Gson;
import com.raygun.raygun4android.RaygunClient;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Gets render items and images for a specified scheme.
 */
public class RenderResourceDownloader {
    
    private String logTag = "RenderResSvc";
    /**
     * The management-server scheme id, used for the local lookup, both requests, the stored
     * results and the data attached to error reports.
     */
    private String schemeId;
    /**
     * May be null, in which case results are only logged and reported.
     */
    private SchemeRefreshHandler listener;
    
    public RenderResourceDownloader(String schemeId, SchemeRefreshHandler listener) {
        this.schemeId = schemeId;
        this.listener = listener;
    }

    /**
     * The error is wrapped as the cause of the reported throwable and tagged with the management
     * server and the scheme id; the listener is told that the download failed.
     */
    private void reportDownloadError(Throwable error) {
        Timber.tag(logTag).d(String.format("Render resource download ERROR for scheme [%s]...", schemeId));
        Timber.tag(logTag).d(error);

        Map<String, String> customData = new HashMap<String, String>();
        customData.put("ms-scheme-id", this.schemeId);

        List<String> tags = new ArrayList<String>();
        tags.add(ApiEndpoint.MANAGEMENT_SERVER.toString());

        // Reached when either fetch throws; the zipped result fails as a whole, so nothing from
        // this download is saved.
        Throwable throwable = new Throwable("Exception raised by observable when getting render resources.", error);

        RaygunClient.send(throwable, tags, customData);
        notifyListener(false);
    }
    
    @SuppressLint("DefaultLocale")
    private void onRenderResourcesReceived(RenderResourcesResponse response) {
        boolean isSuccessful = true;
        
        Timber.tag(logTag).d(String.format("Render resource download for scheme [%s] complete.", schemeId));

        // Either response failing counts as a failure. Only the items response is checked for
        // OFFLINE, so an offline items request skips the Raygun report. For example, items 200
        // with images 500 is reported with both detailed messages.
        if (!response.renderItemsResponse.isHTTPSuccess() || !response.renderImagesResponse.isHTTPSuccess()) {
            if (response.renderItemsResponse.getHttpResponseStatus() != enumHttpResponseStatus.OFFLINE) {
                Timber.tag(logTag).d(String.format("Render resources HTTP error received."));

                Map<String, String> customData = new HashMap<String, String>();
                customData.put("http-code-items", response.renderItemsResponse.getHTTPResponseDetailedMessage());
                customData.put("http-code-images", response.renderImagesResponse.getHTTPResponseDetailedMessage());
                customData.put("ms-scheme-id", this.schemeId);

                List<String> tags = new ArrayList<String>();
                tags.add(ApiEndpoint.MANAGEMENT_SERVER.toString());

                RaygunClient.send(new Throwable("HTTP error returned when requesting render resources from the Management Server. See custom data for info."),
                        tags, customData);
            } else {
                Timber.tag(logTag).d("Render item downloaded not possible - OFFLINE");
            }
            
            isSuccessful = false;
        } else {
            // Both HTTP calls succeeded, but a missing dataset in either one still fails the
            // refresh before anything is saved.
            if (response.renderItemsResponse.data == null || response.renderImagesResponse.data == null) {

                Map<String, String> customData = new HashMap<String, String>();
                customData.put("ms-scheme-id", this.schemeId);

                List<String> tags = new ArrayList<String>();
                tags.add(ApiEndpoint.MANAGEMENT_SERVER.toString());

                RaygunClient.send(new Throwable("Render item or image dataset was null when requesting render resources from the Management Server. See custom data for info."),
                        tags, customData);
                
                isSuccessful = false;
            }
        }
        
        if (isSuccessful) {
            // Reached only when both data lists are non-null, so these size calls never meet null
            // data.
            Timber.tag(logTag).d(String.format("Render items downloaded = [%d], Render images downloaded = [%d]",
                    response.renderItemsResponse.data.size(), response.renderImagesResponse.data.size()));

            try {
                saveRenderResources(response);
            } catch (Exception e) {
                Map<String, String> customData = new HashMap<String, String>();
                customData.put("ms-scheme-id", this.schemeId);
                customData.put("render-items-http-request-details",
                        response.renderItemsResponse.getHTTPResponseShortMessage());
                customData.put("render-images-http-request-details",
                        response.renderImagesResponse.getHTTPResponseShortMessage());

                List<String> tags = new ArrayList<String>();
                tags.add(ApiEndpoint.MANAGEMENT_SERVER.toString());

                Throwable throwable = new Throwable("Exception raised when writing render resources to the database.", e);

                RaygunClient.send(throwable, tags, customData);

                isSuccessful = false;
            }
        }

        notifyListener(isSuccessful);
    }
    
    private GetRenderItemsResponse fetchRenderItems(Context ctx, Scheme scheme) throws Exception {
        // The stored delta token goes with the request; new tokens are written back only in
        // saveRenderResources.
        return WebServiceManager.getRenderItemsSync(ctx, this.schemeId, scheme.renderItemsDeltaToken);
    }
    
    private GetRenderImagesResponse fetchRenderImages(Context ctx, Scheme scheme) throws Exception {
        return WebServiceManager.getRenderImagesSync(ctx, this.schemeId, scheme.renderImagesDeltaToken);
    }
    
    /**
     * Does nothing when no listener was given.
     */
    private void notifyListener(boolean isSuccessful) {
        if (this.listener != null) {
            listener.onSchemeRefreshed(isSuccessful);
        }
    }
    
    private void saveRenderResources(RenderResourcesResponse response) throws ConfigException {
        // Stays null when the server sent no render items, so an empty list is passed on as null
        // rather than as empty JSON.
        String renderItemsPayload = null;

        // Serialise the render items for storage.
        if (response.renderItemsResponse.data.size() > 0) {
            Gson objectMapper = new Gson();
            renderItemsPayload = objectMapper.toJson(response.renderItemsResponse.data);
        }

        // The scheme row, with both new delta tokens, is written before the images; a throw from
        // either write reaches the catch in onRenderResourcesReceived.
        CardUpdater.SchemeDb.updateRenderResources(this.schemeId, renderItemsPayload, response.renderItemsResponse.deltaToken, response.renderImagesResponse.deltaToken);
        CardUpdater.RenderImageDb.addOrUpdateRenderImages(this.schemeId, response.renderImagesResponse.data);
    }
    
    /**
     * Gets render items and images and stores them in the DB for the scheme.
     */
    @SuppressLint("CheckResult")
    public void download(final Context ctx) {
        Timber.tag(logTag).d(String.format("Render resource download STARTED for ms-scheme-id [%s]...", schemeId));

        // Ensure that the scheme exists and has an MS scheme id.
        final Scheme scheme = CardUpdater.SchemeDb.getSchemeByMsIdQuiet(this.schemeId);
        // A missing scheme or a missing MS id is reported to the listener as a failed refresh.
        if (scheme == null || scheme.msSchemeID == null) {
            Timber.tag(logTag).d("Render resource download for Brightleaf MSSchemeId [%s] has been HALTED - scheme not found OR ms-scheme-id is null.",
                    (this.schemeId == null) ? "[null]" : this.schemeId);
            notifyListener(false);
            return;
        }
        
        // A non-operational scheme needs no download, so it is reported as a successful refresh.
        if (!scheme.isSchemeOperational()) {
            Timber.tag(logTag).d("Render resource download for Brightleaf global scheme id [%s] has been HALTED - scheme is non-operational.", scheme.globalSchemeID);
            notifyListener(true);
            return;
        }
        
        // Both requests run on a background scheduler and their responses are combined.
        Callable<GetRenderItemsResponse> getRenderItems = new Callable<GetRenderItemsResponse>() {
            public GetRenderItemsResponse call() throws Exception {
                return RenderResourceDownloader.this.fetchRenderItems(ctx, scheme);
            }
        };
        Callable<GetRenderImagesResponse> getRenderImages = new Callable<GetRenderImagesResponse>() {
            public GetRenderImagesResponse call() throws Exception {
                return RenderResourceDownloader.this.fetchRenderImages(ctx, scheme);
            }
        };
                        
        // fromCallable defers each request until the zipped Single is subscribed, so nothing is
        // sent while these are built.
        Single<GetRenderItemsResponse> renderItemsRequest = Single.fromCallable(getRenderItems);
        Single<GetRenderImagesResponse> renderImagesRequest = Single.fromCallable(getRenderImages);
        
        // subscribeOn moves the requests to an io thread; with no observeOn, both result handlers
        // also run there, not on the main thread.
        Single.zip(renderItemsRequest, renderImagesRequest, RenderResourcesResponse::new).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(response -> onRenderResourcesReceived(response),
                        e -> reportDownloadError(e));
    }
}
