package android.rpl.skillswallet.backgroundservices;

import app.cards.util.DateUtils2;

import android.content.Context;
import android.content.Intent;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.CardStatus;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.webservices.CardManifest;
import android.rpl.skillswallet.webservices.CardToUnEnrol;
import android.rpl.skillswallet.webservices.GetCardManifestResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.facade.CardUpdater.CardDb;
import app.storage.facade.CardUpdater.CardUnenrolDb;
import app.webservice.ResultStatus;

import crash.reporting.core.ErrorReporter;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Job service that first sends any stored unenrol requests to the server, then fetches the card
 * manifest and reconciles it with the local cards. Listeners learn the outcome from a local
 * completion broadcast.
 */
public class ServerCardReconciliationTask extends JobIntentService {

    private String logTag = ServerCardReconciliationTask.class.getSimpleName();

    public ServerCardReconciliationTask() {
        super();
    }

    /**
     * The action depends on the task ID: "TASK_ID_FCM_CARD_RECON" gets its own action, and every
     * other ID shares the generic one. taskID must not be null, because equals is called on it.
     */
    private void sendCompletedBroadcast(String taskID, boolean failedNoAuth) {

        Log.d("RECON", "Broadcast [BROADCAST_ACTION_SERVER_CARD_RECONCILIATION_TASK_COMPLETED]");

        Intent intent;

        if(taskID.equals("TASK_ID_FCM_CARD_RECON")) {
            intent = new Intent("BROADCAST_ACTION_SERVER_CARD_RECONCILIATION_TASK_FCM_COMPLETED");
        } else {
            intent = new Intent("SERVER_CARD_RECONCILIATION_TASK_COMPLETED");
        }

        intent.putExtra("SERVER_CARD_RECONCILIATION_TASK_ID", taskID);
        intent.putExtra("SERVER_CARD_RECONCILIATION_FAILED_NO_AUTH", failedNoAuth);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Sends one unenrol immediately. If the result is anything other than SUCCESS, the request is
     * stored in CardUnenrolDb so that sendPendingUnenrols retries it on a later run.
     */
    private void sendUnenrol(String serialNumberToUnenrol, enumCardUnenrolReason unenrolReason) {
        ArrayList<CardToUnEnrol> newList = new ArrayList<>();
        CardToUnEnrol cardToUnenrol = new CardToUnEnrol(serialNumberToUnenrol, unenrolReason);
        newList.add(cardToUnenrol);

        WebServiceManager.unenrolCard("unenrolCard", (requestTag, response, resultStatus, request, errorMessage) -> {
            if (resultStatus != ResultStatus.SUCCESS) {

                CardUnenrolDb.unenrolCard(serialNumberToUnenrol, unenrolReason);
            }
        }, newList);
    }

    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, ServerCardReconciliationTask.class, 61631, intent);
    }


    private Boolean parseManifest(Object response, String taskID) throws Exception {
        GetCardManifestResponse cardManifestResponse = (GetCardManifestResponse)response;
        return reconcileCards(cardManifestResponse, taskID);
    }

    private void onSuccess(Boolean result) {

    }

    private void onError(Throwable e, String taskID) {
        ErrorReporter.logException(new Throwable("Exception reconciling the card manifest.", e));
        sendCompletedBroadcast(taskID, false);
    }


    private void onManifestResponse(String taskID, String webServiceMethodName, Object response, ResultStatus resultStatus, Object request, String errorMessage) {

        handleManifestResponse(response, resultStatus, taskID);
    }

    private void onUnenrolResponse(String taskID, String webServiceMethodName, Object response, ResultStatus resultStatus, Object request, String errorMessage) {

        handleUnenrolResponse(response, resultStatus, taskID);
    }

    private void handleManifestResponse(Object response, ResultStatus resultStatus, String taskID) {

        boolean failedNoAuth = false;

        // On SUCCESS, parsing moves to an io thread and this method returns without broadcasting,
        // because reconcileCards (or onError, if it throws) sends the completion broadcast.
        // UNAUTHORISED and any other status broadcast here, and only UNAUTHORISED sets failedNoAuth.
        switch (resultStatus) {

            case SUCCESS:

                Single.fromCallable(() -> parseManifest(response, taskID))
                        .subscribeOn(Schedulers.io())
                        .subscribe(ServerCardReconciliationTask.this::onSuccess,
                                e -> onError(e, taskID));

                return;
            case UNAUTHORISED:
                Log.d("TOK", "UNAUTHORISED response when getting manifest. Unable to continue.");
                failedNoAuth = true;
                break;
        }

        sendCompletedBroadcast(taskID, failedNoAuth);
    }

    private Boolean reconcileCards(GetCardManifestResponse response, String taskID) {

        // Update local time sync state if timestamp information from the server is provided
        String UTCTimestampFromServer = response.serverDateTimeUTC;
        if (UTCTimestampFromServer != null) {

            // The offset is server time minus device time. For example, with a threshold of 60 s
            // (60000 ms), an offset of +90000 or -90000 sets the flag true, while an offset of
            // exactly ±60000 leaves it false.
            long serverTimeUnixAdjusted = DateUtils2.toEpochMillis(UTCTimestampFromServer);
            long serverTimeMinusLocalDeviceTime = serverTimeUnixAdjusted - System.currentTimeMillis();

            if (serverTimeMinusLocalDeviceTime >= 0) { // time ahead

                // Time sync unsafe if more than threshold time difference
                AppPreferences.initialised = (serverTimeMinusLocalDeviceTime > response.timeWarningThresholdSeconds * 1000L);
            } else { // local time is ahead of server time

                // Time sync unsafe if more than threshold time difference
                AppPreferences.initialised = serverTimeMinusLocalDeviceTime < response.timeWarningThresholdSeconds * -1000L;
            }

        }

        // Starts from every local card. Each serial number in the manifest is removed, so the
        // cards left over are the ones the server no longer lists. Removal depends on Card
        // equality matching a Card built from only the serial number.
        List<Card> cardsToBeDeleted = CardDb.getCards(false);

        // Reconcile server manifest with the local database
        for(CardManifest newCardManifest : response.cardManifestList) {

            cardsToBeDeleted.remove(new Card(newCardManifest.serialNumber));

            Card localCard = CardDb.getCard(newCardManifest.serialNumber, false, false, false);

            // A card the server lists but the device lacks is acted on only when the server says
            // it is loaded on this app ID. Otherwise it is skipped.
            if(localCard == null) { // card not stored locally

                // If the server believes that this app contains the card (because the app ID is set), this is a local problem or discrepancy to investigate
                if(newCardManifest.loadedAppID != null && newCardManifest.loadedAppID.equals(AppPreferences.databaseKey)) {
                    ErrorReporter.logException(new Exception("Card reconciliation discrepancy - server reports card serial [" + newCardManifest.serialNumber + "] is loaded on this app id [" + AppPreferences.databaseKey + "]. This app does not have this card loaded. Possible causes are a failed load attempt. Unenrol will be sent to the server for this card. May require further investigation."));

                    // Send immediate unenrol request for card.
                    sendUnenrol(newCardManifest.serialNumber, enumCardUnenrolReason.SERVER_MANIFEST_CORRECTION);
                }

                continue;
            }


            // If the current app id matches the loadedAppID reported by the server (i.e. same device)
            if (newCardManifest.loadedAppID != null && newCardManifest.loadedAppID.equals(AppPreferences.databaseKey)) { // card was assigned to this device

                // Deactivation takes priority: a card that is inactive is not also flagged for
                // refresh.
                if(!newCardManifest.isActive) { // card deactivated by server
                    Log.d("RECON", "InActive card found " + newCardManifest.serialNumber);

                    CardDb.setCardState(localCard.CardID, CardStatus.DEACTIVATED_ON_SERVER);
                }
                else if (newCardManifest.forceCardDataRefresh) { // server requests card data refresh from device

                    // Flag the card for a data refresh
                    CardDb.setCardDataDirty(localCard.CardID, true);
                }

            } else { //the card was re-assigned to another device - the server has a different AppID for this card

                // This branch also covers a null loadedAppID, so such cards are marked as
                // transferred.
                Log.d("RECON", "Transferred card found " + newCardManifest.serialNumber);

                CardDb.setCardState(localCard.CardID, CardStatus.TRANSFERRED_TO_ANOTHER_DEVICE);
            }
        }


        // Mark local cards not in the server manifest as missing
        for(Card c : cardsToBeDeleted) {

            CardDb.setCardState(c.CardID, CardStatus.CARD_MISSING_FROM_MANIFEST);
        }

        // The completion broadcast is sent only after both loops finish. An exception thrown
        // earlier reaches onError, which reports it and sends the broadcast.
        sendCompletedBroadcast(taskID, false);

        return true;
    }

    /**
     * SUCCESS clears the stored unenrolments and then requests the manifest; the manifest path
     * sends the broadcast. UNAUTHORISED and OFFLINE stop without requesting the manifest. Any
     * other status requests the manifest and also broadcasts here, so listeners can receive two
     * completion broadcasts.
     */
    private void handleUnenrolResponse(Object response, ResultStatus resultStatus, String taskID) {

        boolean failedNoAuth = false;

        // Process response of the pending unenrol requests
        switch (resultStatus) {

            case SUCCESS:

                CardUnenrolDb.clearCardsToUnenrol();

                // Continue with the manifest request
                requestManifest(taskID);

                return;
            case UNAUTHORISED:
                failedNoAuth = true;
                break;
            case OFFLINE:
                break;
            default:

                // Continue with the manifest request even if an error occurred, and still report completion
                requestManifest(taskID);
                break;

        }

        sendCompletedBroadcast(taskID, failedNoAuth);
    }

    private void requestManifest(String taskID) {
        // Send request
        WebServiceManager.getCardManifest("getCardManifest", (requestTag, response, resultStatus, request, errorMessage) -> {

            onManifestResponse(taskID, requestTag, response, resultStatus, request, errorMessage);
        });
    }


    private void sendPendingUnenrols(String taskID) {

        ArrayList<CardToUnEnrol> cardsToUnenrol = CardUnenrolDb.getCardsToUnenrol();

        // With nothing stored to unenrol, the run goes straight to the manifest request.
        if (cardsToUnenrol == null || cardsToUnenrol.size() == 0) {

            requestManifest(taskID);
            return;
        }

        Log.d("RECON", "Sending " + String.valueOf(cardsToUnenrol.size()) + " unenrol requests to the server");

        WebServiceManager.unenrolCard("unenrolCard", (requestTag, response, resultStatus, request, errorMessage) -> {
            onUnenrolResponse(taskID, requestTag, response, resultStatus, request, errorMessage);
        }, cardsToUnenrol);
    }


    @Override
    protected void onHandleWork(Intent intent) {

        Timber.tag(logTag).d("Noti kicked off Card Manifest Server Recon Task");

        // The ID is echoed in the completion broadcast and selects its action, so the extra must
        // be present.
        String taskID = intent.getStringExtra("SERVER_CARD_RECONCILIATION_TASK_ID");

        // Send pending unenrol requests to the server first, then continue with the manifest refresh
        sendPendingUnenrols(taskID);

    }
}
