package android.rpl.skillswallet.backgroundservices;

import app.cards.util.CardUtils;
import app.cards.util.DateUtils2;
import app.cards.util.HexUtils;

import app.error.ClientException;
import app.storage.facade.CardUpdater;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.rpl.skillswallet.global.CardStatus;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.Scheme;
import android.text.format.DateUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/*
 * Description: Card Lifecycle Service
 *
 * 1.  Firstly check cancelled cards - once the scheme's retention period has passed, the card state is updated.
 * 2.  Next check expired cards - once the scheme's retention period has passed, the card state is updated.
 * 3.  Finally refresh the card render of the remaining cards if it was not updated today.
 */
public class CheckExpiredCancelledCardsTask extends JobIntentService {

    /**
     * Order matters: cancelled is checked first, then expired, then a stale render. A card removed
     * by an earlier step skips the later ones.
     */
    private String TAG = CheckExpiredCancelledCardsTask.class.getSimpleName();

    private void broadcastCompleted() {
        // Broadcast
        Timber.tag(TAG).d("Broadcasting [BROADCAST_ACTION_CHECK_EXPIRED_CANCELLED_CARDS_TASK_COMPLETED]");
        Intent i = new Intent("CHECK_EXPIRED_CANCELLED_CARDS_TASK_COMPLETED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private boolean removeIfCancelled(Card card) {
        // 1.  Firstly check cancelled cards - once past the scheme's retention period
        // the card state is updated and a state change is broadcast.

        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(card.schemeID);
        // The 24L forces long arithmetic. For example, 30 days gives 2,592,000,000 ms, which is
        // above the int maximum.
        long cancelledRetention = scheme.cancelledCardRetentionBeforeAutoRemoveInDays * 24L * 60 * 60 * 1000;
        Timber.tag(TAG).d("cancelledRetention = " + cancelledRetention);
        // A null CancelledDate means the card was never cancelled, so it is left alone.
        if (card.CancelledDate != null &&
                DateUtils2.toMillis(card.CancelledDate) + cancelledRetention < DateUtils2.currentTimeMillis()) {
            // The state is saved before the broadcast, so receivers reading the database see the
            // new state.
            CardUpdater.CardDb.setCardState(card.CardID, CardStatus.CANCELLED_RETENTION_EXCEEDED);
            Timber.tag(TAG).d("BROADCAST [BROADCAST_ACTION_CARD_STATE_CHANGED] - for cancelled card");
            Intent i = new Intent("CARD_STATE_CHANGED")
                    .putExtra("CARD_STATE_HAS_CHANGED", card.SerialNumber);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            return true;
        }
        return false;
    }

    private boolean removeIfExpired(Card card) {
        // 2.  Next check expired cards - once past the scheme's retention period
        // the card state is updated and a state change is broadcast.

        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(card.schemeID);
        // For example, 7 days gives 604,800,000 ms.
        long expiredRetention = scheme.expiredCardRetentionBeforeAutoRemoveInDays * 24L * 60 * 60 * 1000;
        Timber.tag(TAG).d("expiredRetention = " + expiredRetention);
        if (card.ExpiryDate != null &&
                DateUtils2.toMillis(card.ExpiryDate) + expiredRetention < DateUtils2.currentTimeMillis()) {
            CardUpdater.CardDb.setCardState(card.CardID, CardStatus.EXPIRY_RETENTION_EXCEEDED);

            Intent i = new Intent("CARD_STATE_CHANGED")
                    .putExtra("CARD_STATE_HAS_CHANGED", card.SerialNumber);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            return true;
        }

        return false;
    }

    private void refreshRenderIfStale(Card card) {
        // isToday compares against the device's local calendar day. A render made at 23:59 counts
        // as stale at 00:00.
        if (!DateUtils.isToday(card.cardRenderLastUpdatedMilliSecs)) {
            regenerateRender(card);
        }
    }

    public static void startCheck(Context context, Intent data) {
        // This class must keep the same job ID in every enqueueWork call.
        enqueueWork(context, CheckExpiredCancelledCardsTask.class, 3321, data);
    }

    private void regenerateRender(Card card) {

        Bitmap[] render = null;
        try {
            // Renders from the card data already stored for this CardID. No server request is
            // made.
            render = CardUtils.renderCardImages(this, card.schemeID, card.CardID);
        }
        catch (ClientException e) {
            Map<String, String> data = new HashMap<>();
            data.put("serial-number", card.SerialNumber);
            com.raygun.raygun4android.RaygunClient.send(new Throwable("CheckExpiredCancelledCardsTask was not able to refresh the card render. " +
                    "A handled exception occurred when drawing the card render images.", e), null, data);
            return;
        }
        catch (Exception e) {
            Map<String, String> data = new HashMap<>();
            data.put("serial-number", card.SerialNumber);
            com.raygun.raygun4android.RaygunClient.send(new Throwable("CheckExpiredCancelledCardsTask was not able to refresh the card render. " +
                    "A unhandled exception occurred when drawing the card render images.", e), null, data);
            return;
        }

        // All three images are saved together. Any render exception returns earlier and saves none
        // of them.
        CardUpdater.CardDb.updateCardRenders(card.CardID, HexUtils.encode(render[0]), HexUtils.encode(render[1]), HexUtils.encode(render[2]));
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // get all cards
        Timber.tag(TAG).d("CheckExpiredCancelledCardsTask started...");

        ArrayList<Card> cards = CardUpdater.CardDb.getCards(false);
        if (cards == null || cards.size() == 0) {

            broadcastCompleted();
            return;
        }

        // A card that is past both retention periods gets CANCELLED_RETENTION_EXCEEDED and only
        // one state broadcast.
        for (Card card : cards) {
            if (removeIfCancelled(card)) {
                continue;
            }
            if (removeIfExpired(card)) {
                continue;
            }

            // only do the active card render refresh if cards not removed
            refreshRenderIfStale(card);
        }

        // Sent even when a render fails, since render failures only return from regenerateRender.
        broadcastCompleted();
    }
}
