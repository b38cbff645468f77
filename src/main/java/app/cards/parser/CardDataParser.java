/*
 * Converts between the card data reply and the stored applet rows. parseApplets turns each reply
 * applet into an Applet tied to a card id, with Base64-decoded data stores. parseCard goes the
 * other way, re-encoding the stores, or falls back to the card's saved JSON when it has no
 * applets. mapCardState chooses the unenrol reason for a removed card's state. Both private
 * helpers use NO_WRAP, so they mirror each other on the data bytes.
 */
package app.cards.parser;

import android.rpl.skillswallet.global.CardStatus;
import android.rpl.skillswallet.global.PartyType;
import android.rpl.skillswallet.models.Applet;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.DataStore;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;
import android.util.Base64;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;

/**
 * Maps card data JSON (CardDataResponse) to the applet rows stored for a card, and back.
 */
public class CardDataParser {

    /**
     * One Applet per applet of the card data; the data stores are Base64-decoded.
     */
    public static List<Applet> parseApplets(CardDataResponse cardData, long cardId) {
        List<Applet> applets = new ArrayList<>();
        // cardData.applets must not be null; an empty list gives an empty result.
        for (CardDataResponse.CardDataApplet applet : cardData.applets) {
            // valueOf is case-sensitive and throws IllegalArgumentException for a name with no
            // matching PartyType constant, or NullPointerException for null.
            applets.add(new Applet(cardId, applet.aid, applet.loadName, PartyType.valueOf(applet.partyType),
                    toDataStores(applet.xmlData), toDataStores(applet.imageData)));
        }
        return applets;
    }

    /**
     * Rebuilds the card data from the card's stored applets, or parses its stored JSON when the
     * card was read without applets.
     */
    public static CardDataResponse parseCard(Card card) {
        if (card.Applets == null || card.Applets.isEmpty()) {
            // Gson returns null when cardDataJSON is null, so the caller can get null here.
            return new Gson().fromJson(card.cardDataJSON, CardDataResponse.class);
        }
        CardDataResponse cardData = new CardDataResponse();
        cardData.serialNumber = card.SerialNumber;
        cardData.timestamp = card.cardDataLastUpdatedMilliSecs;
        cardData.applets = new ArrayList<>();
        for (Applet applet : card.Applets) {
            CardDataResponse.CardDataApplet item = new CardDataResponse.CardDataApplet();
            item.aid = applet.AID;
            item.loadName = applet.AppletLoadName;
            // name() matches the valueOf in parseApplets, so the party type survives a round trip.
            item.partyType = applet.AppletType.name();
            item.xmlData = toCardDataStores(applet.AppletData);
            item.imageData = toCardDataStores(applet.ImageData);
            cardData.applets.add(item);
        }
        return cardData;
    }

    /**
     * The unenrol reason sent for a card removed in the given state.
     */
    public static enumCardUnenrolReason mapCardState(CardStatus state) {
        // Switching on a null state throws NullPointerException.
        switch (state) {
            case TRANSFERRED_TO_ANOTHER_DEVICE:
                return enumCardUnenrolReason.TRANSFERRED;
            case DEACTIVATED_ON_SERVER:
                return enumCardUnenrolReason.DEACTIVATED_BY_SERVER;
            case EXPIRY_RETENTION_EXCEEDED:
                return enumCardUnenrolReason.EXPIRED;
            case CANCELLED_RETENTION_EXCEEDED:
                return enumCardUnenrolReason.CANCELLED;
            case CARD_MISSING_FROM_MANIFEST:
                return enumCardUnenrolReason.SERVER_MANIFEST_CORRECTION;
            // Any state not listed above maps to UNKNOWN.
            default:
                return enumCardUnenrolReason.UNKNOWN;
        }
    }

    private static List<DataStore> toDataStores(List<CardDataResponse.CardDataStore> stores) {
        List<DataStore> dataStores = new ArrayList<>();
        for (CardDataResponse.CardDataStore store : stores) {
            // For example, the store text "AQID" decodes to the three bytes 1, 2, 3.
            dataStores.add(new DataStore(store.index, Base64.decode(store.data, Base64.NO_WRAP)));
        }
        return dataStores;
    }

    private static List<CardDataResponse.CardDataStore> toCardDataStores(List<DataStore> dataStores) {
        List<CardDataResponse.CardDataStore> stores = new ArrayList<>();
        for (DataStore dataStore : dataStores) {
            CardDataResponse.CardDataStore store = new CardDataResponse.CardDataStore();
            store.index = dataStore.ID;
            // NO_WRAP keeps the encoded text on one line, with no newline inserted.
            store.data = Base64.encodeToString(dataStore.Data, Base64.NO_WRAP);
            stores.add(store);
        }
        return stores;
    }
}
