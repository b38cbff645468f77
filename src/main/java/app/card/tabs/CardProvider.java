/*
 * Exposes the host activity's scheme id, card, qualifications and core data to the card tab
 * fragments.
 */
package app.card.tabs;

import android.rpl.skillswallet.models.Card;

import java.util.ArrayList;

public interface CardProvider {
    long getSchemeId();

    Card getCard();

    ArrayList<CardItem> getQualifications();

    CardDetails getCoreData();
}
