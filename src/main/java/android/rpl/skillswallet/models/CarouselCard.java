/*
 * Pairs a Card with its bitmap and its position index.
 */
package android.rpl.skillswallet.models;

import android.graphics.Bitmap;

public class CarouselCard {
    public Card card;
    public Bitmap cardimage;
    public int index;
}
