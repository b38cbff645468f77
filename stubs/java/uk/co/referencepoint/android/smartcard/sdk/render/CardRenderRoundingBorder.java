/*
 * Stand-in for the card SDK's CardRenderRoundingBorder (uk.co.referencepoint smartcard SDK), which is not served here.
 * The border CardBuilder.applyRounding draws: colour and width in pixels.
 */
package uk.co.referencepoint.android.smartcard.sdk.render;

public class CardRenderRoundingBorder {
    final int colour;
    final int width;

    public CardRenderRoundingBorder(int colour, int width) {
        this.colour = colour;
        this.width = width;
    }
}
