/*
 * Stand-in for the card SDK's CardRenderItem (uk.co.referencepoint smartcard SDK), which is not served here.
 * One item of a scheme's card template, as the server's schemes/{id}/render-data sends it (Gson both ways).
 */
package uk.co.referencepoint.android.smartcard.sdk.render.transform.models;

public class CardRenderItem {
    public String id;
    /** "front" or "back". */
    public String side;
    /** A render data key, or "". */
    public String field;
    /** A CardRenderImage id, or null. */
    public String imageId;
    /** "#RRGGBB". */
    public String colour;
}
