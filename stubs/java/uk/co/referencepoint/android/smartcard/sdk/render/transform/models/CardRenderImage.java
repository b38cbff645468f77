/*
 * Stand-in for the card SDK's CardRenderImage (uk.co.referencepoint smartcard SDK), which is not served here.
 * A scheme's template image: its id and Base64 PNG data.
 */
package uk.co.referencepoint.android.smartcard.sdk.render.transform.models;

import java.util.UUID;

public class CardRenderImage {
    public UUID CardRenderImageID;
    public String Data;
}
