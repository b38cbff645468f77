/*
 * Batch request listing the cards to unenrol; the list is null until assigned.
 */
package android.rpl.skillswallet.webservices;

import java.util.ArrayList;

public class UnenrolCardRequest {
    public ArrayList<CardToUnEnrol> cardsToUnEnrol;
}
