/*
 * Stand-in for the card SDK's CardRenderData (uk.co.referencepoint smartcard SDK), which is not served here.
 * What CardBuilder.DrawCard draws: the renderer is not rebuilt, so only the colour of one card side.
 */
package uk.co.referencepoint.android.smartcard.sdk.render.transform.models;

public class CardRenderData {
    public String colour;
}
