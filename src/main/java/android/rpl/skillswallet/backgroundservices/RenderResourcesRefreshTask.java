package android.rpl.skillswallet.backgroundservices;

import app.cards.util.EnvUtils;

import app.storage.facade.CardUpdater;

import android.content.Context;
import android.content.Intent;
import android.rpl.skillswallet.services.RenderResourceDownloader;

import androidx.core.app.JobIntentService;

import timber.log.Timber;

/*
 * Description: Card Render Update Service - gets latest render resources for the schemes in the db
 */

public class RenderResourcesRefreshTask extends JobIntentService {

    private String TAG = "RenderResSvc";

    public static void startRenderRefresh(Context context, Intent data) {
        // This class must keep the same job ID in every enqueueWork call.
        enqueueWork(context, RenderResourcesRefreshTask.class, 399, data);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // NOTE: activeOnly flag means this service will only download/update render-resources for schemes that have ACTIVE cards in the wallet on the current device

        Timber.tag(TAG).d("RenderResourcesRefreshTask started...");

        // check network
        if (!EnvUtils.isNetworkConnected(this))
        {
            // An offline device ends the task quietly, with no retry and no broadcast.
            Timber.tag(TAG).d("RenderResourcesRefreshTask terminated - device offline.");
            return;
        }

        // check data parameters...

        boolean activeOnly = intent.getBooleanExtra("activeOnly", true);
        Timber.tag(TAG).d("Active card only flag is [%s].", activeOnly);

        String[] schemes;
        if (activeOnly) {
            schemes = CardUpdater.SchemeDb.getMsSchemeIdsWithCards();
        }
        else {
            schemes = CardUpdater.SchemeDb.getMsSchemeIds();
        }

        // Both lookups are expected to return an array, never null, since its length is read
        // directly.
        Timber.tag(TAG).d("[%d] ms-scheme-ids found in db requiring a render-resource refresh (this is based on the active cards currently in this wallet).", schemes.length);


        for (String msSchemeId : schemes)
        {
            // Null ids can appear in either list and are skipped.
            if (msSchemeId == null) {
                continue;
            }

            RenderResourceDownloader renderResourceDownloader = new RenderResourceDownloader(msSchemeId, null);
            // Each download is started in turn from this worker, one scheme after another.
            renderResourceDownloader.download(this);
        }

    }

}
