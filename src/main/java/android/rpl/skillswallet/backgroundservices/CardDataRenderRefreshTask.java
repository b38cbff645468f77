/*
 * Background job that fetches card data from the server, decrypts and transforms it, redraws the
 * three card images and saves them. onHandleWork refreshes either the single card named in the
 * intent or every stored card whose data is dirty or older than its scheme's refresh interval.
 * Each card goes through requestCardData, the asynchronous web-service callback, handleResult, and
 * then processCardData on an RxJava io thread. pendingCount tracks outstanding responses, and
 * notifyCompletion sends the completion broadcast only once it reaches zero. When the intent asks
 * for it, each successful card also queues the expired/cancelled check.
 */
package android.rpl.skillswallet.backgroundservices;

import app.cards.util.CardUtils;
import app.cards.util.DateUtils2;
import app.cards.util.HexUtils;

import app.cards.model.CardMapper;
import app.error.ClientException;
import app.error.ServerException;
import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.MemberCardDataFormatted;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.services.RenderResourceDownloader;
import android.rpl.skillswallet.webservices.GetCardDataRequest;
import android.rpl.skillswallet.webservices.GetCardDataResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.ICardInfo;
import uk.co.referencepoint.android.smartcard.sdk.common.IMetadata;

/*
 * Description: represents background service which downloads all the required data for a card from server, re-render card for all with specified
 * ACTIVE card state
 */
public class CardDataRenderRefreshTask extends JobIntentService {

    private String TAG = "CardRenderRefreshTask";

    /**
     * Set from the intent in onHandleWork and before each request in refreshAllCards; onError
     * reports it as the serial number.
     */
    String currentSerialNumber;

    /**
     * Count of card responses still awaited. It is set before requests go out and decremented once
     * per response, or once per card skipped because its scheme is missing.
     */
    int pendingCount = 0;

    /**
     * Read from the intent in onHandleWork. When true, each successful processCardData queues
     * CheckExpiredCancelledCardsTask.
     */
    boolean runExpiredCheck = false;

    /**
     * Calls made while responses are still pending do nothing, so the broadcast carries the
     * success flag of whichever call first sees zero. Returns whether it broadcast.
     */
    private boolean notifyCompletion(Boolean success) {
        if (pendingCount == 0) {
            Timber.tag(TAG).d("Card render refresh task completed [%s]", success);
            Intent i = new Intent("BROADCAST_ACTION_CARD_DATA_REFRESH_TASK_COMPLETED");
            i.putExtra("Success", success);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            return true;
        }

        return false;
    }

    private boolean needsRefresh(Card card) {

        // Dirty data forces a refresh regardless of how recently the card was updated.
        if(card.isCardDataDirty) {
            Log.d(TAG, "ForceCardRefresh=T for card [" + card.SerialNumber + "]");
            return true;
        }

        // A card whose scheme is missing is passed on, and requestCardData reports it as failed.
        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(card.schemeID);
        if (scheme == null) {
            return true;
        }
        // Converts hours to milliseconds; for example, 24 hours gives 24 × 60 × 60 × 1000 =
        // 86,400,000.
        long renderIntervalForScheme = (scheme.refreshCardDataEveryHours) * 60 * 60 * 1000;
        Log.d(TAG, "Refresh threshold defined for this scheme = [" + renderIntervalForScheme  + "]");

        // A card refreshes once its last update plus the interval lies in the past. For example, a
        // card updated at time T with a 24-hour interval refreshes on any run after T + 86,400,000
        // ms, and a zero interval refreshes on every later run.
        if(card.cardDataLastUpdatedMilliSecs + renderIntervalForScheme < DateUtils2.currentTimeMillis()) {
            Log.d(TAG, "Card threshold expired - card needs refreshing [" + card.SerialNumber + "]");
            return true;
        }

        Log.d(TAG, "Card [" + card.SerialNumber + "] does not require refreshing");
        return false;
    }

    public static void startRefresh(Context context, Intent data) {
        // 2360 is the job ID under which JobIntentService queues this work.
        enqueueWork(context, CardDataRenderRefreshTask.class, 2360, data);
    }

    private Boolean refreshCard(String serialNumber) {
        Card card = CardUpdater.CardDb.getCard(serialNumber, false, false, true);
        // An unknown serial reports failure at once and sends no request.
        if (card == null) {
            notifyCompletion(false);
            return false;
        }

        // A single-card run waits for exactly one response.
        pendingCount = 1;

        requestCardData(card);
        return true;
    }

    /**
     * Casts the callback's untyped objects. A response or request of another type throws
     * ClassCastException, which the Rx chain passes to onError.
     */
    private Boolean handleResponse(Object response, Card card, Object request) throws Exception {
        return processCardData((GetCardDataResponse) response, card, (GetCardDataRequest) request);
    }


    /**
     * Adapts the web-service callback signature to handleResult, dropping the two unused string
     * arguments and adding the card captured in requestCardData.
     */
    private void onCardDataResponse(Card card, String ignore, Object response, ResultStatus resultStatus, Object request, String ignore2){
        handleResult(response, resultStatus, request, card);
    }

    private Boolean refreshAllCards() {
        ArrayList<Card> cards = CardUpdater.CardDb.getCards(false);

        // An empty wallet counts as a successful run.
        if (cards == null || cards.size() == 0) {
            Log.d(TAG, "No ACTIVE cards to refresh.");
            notifyCompletion(true);
            return false;
        }

        // add all cards whose refresh threshold has been reached

        ArrayList<Card> requireRefresh = new ArrayList<>();
        for (Card card : cards) {
            if (needsRefresh(card)) {
                requireRefresh.add(card);
            }
        }

        // Set before any request goes out, because a card with a missing scheme decrements the
        // count synchronously inside requestCardData.
        pendingCount = requireRefresh.size();
        // If no card needs refreshing, the count is 0, so success is broadcast immediately and the
        // loop is skipped.
        if (!notifyCompletion(true)) {
            for (Card card : requireRefresh) {
                // Updated before each request so that onError has a serial number to report.
                currentSerialNumber = card.SerialNumber;
                requestCardData(card);
            }
        }

        // Returns true whenever the wallet has cards, even if none needed refreshing.
        return true;
    }

    /**
     * A successful result needs no more work here, because processCardData has already sent its
     * notifications.
     */
    private void onSuccess(Boolean success) {
    }

    private void handleResult(Object response, ResultStatus resultStatus, Object request, Card card)
    {
        // Decremented before processing starts, so notifyCompletion inside processCardData can
        // broadcast when this was the last pending response.
        pendingCount--;

        switch (resultStatus) {
            case SUCCESS:
                // Processing runs on RxJava's io scheduler rather than on the callback thread.
                // Anything it throws goes to onError.
                io.reactivex.Single.fromCallable(() -> handleResponse(response, card, request))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::onSuccess, this::onError);
                break;

            // Any status other than SUCCESS reports failure without looking at the response.
            default:
                notifyCompletion(false);
                break;
        }
    }

    /**
     * The steps run in order: check the response, check the scheme and its render resources,
     * decrypt, transform and read dates, draw the renders, then save. Any failing step notifies
     * failure and returns false, so no later step runs.
     */
    private Boolean processCardData(GetCardDataResponse successResponse, Card card, GetCardDataRequest request)
    {
        // check server response
        if (!successResponse.success || successResponse.cardData == null) {
            Log.d("RECON", "server response for card data failed");
            notifyCompletion(false);
            return false;
        }

        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(card.schemeID);

        // ensure scheme render resources have been downloaded
        if (scheme == null || scheme.msSchemeID == null || !scheme.renderResourcesExist()) {
            notifyCompletion(false);
            return false;
        }

        // decrypt card data
        MemberCardDataFormatted memberCardData = null;

        try {
            // The IV key comes from the request that was sent, pairing it with the encrypted data
            // the server returned for that request.
            memberCardData = CardUtils.decryptMemberCard(successResponse.cardData, successResponse.cardDataSignature, scheme.cardDataEncryptionKey, request.iVKey, successResponse.cardDataSyncDateTime);
        }
        catch (ServerException e) {
            Map<String, String> customData = new HashMap<>();
            customData.put("app-id", AppPreferences.databaseKey);
            customData.put("ms-scheme-id", scheme.msSchemeID);
            customData.put("serial-number", card.SerialNumber);
            com.raygun.raygun4android.RaygunClient.send(new Throwable("Failed to process member card data from the server in " +
                    "CardDataRenderRefreshTask. See inner exception and custom data for more info.", e), null, customData);
            notifyCompletion(false);
            return false;
        }

        // transform card data and read expiry/cancelled dates
        CardData cardData = null;
        try {
            IMetadata metadata = CardMapper.getMetadata(card.schemeID);
            cardData = metadata.transformCardDataResponse(memberCardData.cardDataResponse, scheme.msSchemeID);
            ICardInfo cardInfo = metadata.getCardInfo(cardData);

            // The dates are set on the card object here and are saved with it by updateCardApplets
            // below.
            card.ExpiryDate = cardInfo.getExpiryDate();
            card.CancelledDate = cardInfo.getCancelledDate();
        }
        catch (Exception e) {
            Map<String, String> customData = new HashMap<>();
            customData.put("serial-number", card.SerialNumber);
            customData.put("app-id", AppPreferences.databaseKey);
            customData.put("ms-scheme-id", scheme.msSchemeID);
            com.raygun.raygun4android.RaygunClient.send(new Exception("Exception processing card data during background card data refresh task.", e), null, customData);
            notifyCompletion(false);
            return false;
        }

        // update card data and save to database
        card.cardDataJSON = memberCardData.cardDataJSON;
        card.cardDataJSONSignature = memberCardData.cardDataJSONSignature;

        // draw card render
        Timber.tag(TAG).d("Get card renders...");

        Bitmap[] images = null;
        try {
            images = CardUtils.renderCardBitmaps(this, card.schemeID, cardData);
        }
        catch (ClientException e) {
            Map<String, String> customData = new HashMap<>();
            customData.put("serial-number", memberCardData.cardDataResponse.serialNumber);
            com.raygun.raygun4android.RaygunClient.send(new Throwable("Handled exception when drawing card render images for a card during background card data refresh task.", e), null, customData);
            notifyCompletion(false);
            return false;
        }
        catch (Exception e) {
            Map<String, String> customData = new HashMap<>();
            customData.put("serial-number", memberCardData.cardDataResponse.serialNumber);
            com.raygun.raygun4android.RaygunClient.send(new Throwable("Unhandled exception when drawing card render images for a card during background card data refresh task.", e), null, customData);
            notifyCompletion(false);
            return false;
        }

        // The three images are stored hex-encoded, index 0 as front, 1 as back and 2 as abstract.
        card.CardRenderFront = HexUtils.encode(images[0]);
        card.CardRenderBack = HexUtils.encode(images[1]);
        card.CardRenderAbstract = HexUtils.encode(images[2]);

        // Stamps the render time. CheckExpiredCancelledCardsTask redraws a card only when this
        // time is not today, so it skips this card for the rest of the day.
        card.cardRenderLastUpdatedMilliSecs = DateUtils2.currentTimeMillis();


        boolean updated = CardUpdater.updateCardApplets(card, memberCardData.cardDataResponse, successResponse.cardReadToken, memberCardData.cardDataSyncDateTime);

        // A database failure is reported, but notifyCompletion is still called with true and the
        // expired check still runs.
        if (!updated) {
            // Error
            Timber.tag(TAG).d("DB error updating card data in db...");

            Map<String, String> customData = new HashMap<>();
            customData.put("serial-number", memberCardData.cardDataResponse.serialNumber);
            com.raygun.raygun4android.RaygunClient.send(new Exception("Failed to update the card data in the db during background card data refresh task."), null, customData);
        } else {


            // Tells listeners which card's render changed, by serial number.
            Intent i = new Intent("CARD_RENDER_UPDATED")
                    .putExtra("CARD_RENDER_SERIAL_NUMBER_UPDATED", card.SerialNumber);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }

        notifyCompletion(true);

        if (this.runExpiredCheck) {
            startExpiredCheck();
        }

        return true;
    }

    /**
     * Receives anything thrown on the io thread, including a ClassCastException from
     * handleResponse and exceptions processCardData does not catch itself.
     */
    private void onError(Throwable t) {
        Map<String, String> customData = new HashMap<>();
        customData.put("app-id", AppPreferences.databaseKey);

        // Sends an empty string when no serial number has been recorded yet.
        customData.put("serial-number", currentSerialNumber == null ? "" : this.currentSerialNumber);
        com.raygun.raygun4android.RaygunClient.send(new Throwable("Exception processing card data response during background card data refresh task.", t), null, customData);
        notifyCompletion(false);
    }

    private void requestCardData(Card card) {
        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(card.schemeID);

        // if scheme requires render resource update/download! - download if not found on device
        if (scheme != null) {
            if (!scheme.renderResourcesExist()) {
                // The download is started but not waited for, so processCardData can still find
                // the resources absent.
                new RenderResourceDownloader(scheme.msSchemeID, null).download(this);
            }
        } else {
            // The request is keyed by the scheme's globalSchemeID, so a card whose scheme is
            // missing counts as a failed response and sends no request.
            pendingCount--;
            notifyCompletion(false);
            return;
        }

        Timber.tag(TAG).d("GetCardData server request for card [%s]", card.SerialNumber);
        // The response arrives through the lambda, which carries the card on to
        // onCardDataResponse.
        WebServiceManager.getCardData("GetCardData",
                (ignore, response, resultStatus, request, ignore2) -> onCardDataResponse(card, ignore, response, resultStatus, request, ignore2),
                card.SerialNumber, scheme.globalSchemeID);
    }

    private void startExpiredCheck() {
        CheckExpiredCancelledCardsTask.startCheck(this, new Intent(this, CheckExpiredCancelledCardsTask.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // If serialNumber is supplied for a rendered card to be refreshed, then just process that card and exit

        this.runExpiredCheck = intent.getBooleanExtra("EXTRA_CARD_RENDER_RUN_EXPIRED_CANCELLED_CHECK", false);

        this.currentSerialNumber = intent.getStringExtra("CARD_RENDER_SERIAL_NUMBER_TO_BE_UPDATED");
        if (this.currentSerialNumber != null) {
            Timber.tag(TAG).d("Card render refresh task started for serial [%s]...", this.currentSerialNumber);
            refreshCard(this.currentSerialNumber);
            return;
        }

        // If supplied serialNumber is not present for a rendered card then refresh all cards in the db
        Timber.tag(TAG).d("Card render refresh task started for all active cards...");
        refreshAllCards();
    }
}
