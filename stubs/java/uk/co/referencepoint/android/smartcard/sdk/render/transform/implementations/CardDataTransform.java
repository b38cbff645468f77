/*
 * Stand-in for the card SDK's CardDataTransform (uk.co.referencepoint smartcard SDK), which is not served here.
 * The renderer is not rebuilt: the render data of a side is the colour of the template's first item for that side
 * (white when the template has none).
 */
package uk.co.referencepoint.android.smartcard.sdk.render.transform.implementations;

import java.util.HashMap;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderData;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderImage;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderItem;

public class CardDataTransform {
    public static CardRenderData GenerateRenderData(HashMap<String, String> meta, List<CardRenderItem> items, List<CardRenderImage> images, boolean isFront) {
        CardRenderData renderData = new CardRenderData();
        renderData.colour = "#FFFFFF";
        for (CardRenderItem item : items) {
            if (item.side.equals(isFront ? "front" : "back")) {
                renderData.colour = item.colour;
                break;
            }
        }
        return renderData;
    }
}
