/*
 * Reads the card serial number from the intent that started an activity and loads that card from
 * the local store, returning null when the intent or its serial extra is absent; a second helper
 * hands out freshly generated view ids.
 */
package app.cards.util;

import app.storage.facade.CardUpdater;

import android.app.Activity;
import android.content.Intent;
import android.rpl.skillswallet.models.Card;
import android.view.View;

public class CardIntentUtils {

    public static Card getCardFromIntent(Activity activity, boolean showRender, boolean showJSON) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        String serialNo = intent.getStringExtra("SerialNumber");
        if (serialNo == null) {
            return null;
        }

        // The two display flags are passed through to the store as given, and the last argument is
        // always true.
        return CardUpdater.CardDb.getCard(serialNo, showRender, showJSON, true);
    }

    public static int newViewId(View view) {
        return View.generateViewId();
    }
}
