/*
 * Render item reply built on BaseHttpResponse, holding a list of CardRenderItem and a delta token;
 * the constructor forwards the raw response to the base class.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.webservices.okhttp.BaseHttpResponse;

import java.util.ArrayList;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderItem;

public class GetRenderItemsResponse extends BaseHttpResponse {
    public GetRenderItemsResponse(String responseString, int responseCode, String responseMessage) {
        super(responseString, responseCode, responseMessage);
        // data starts as an empty list rather than null, so a reply built this way can be looped
        // over at once.
        data = new ArrayList<>();
    }

    public List<CardRenderItem> data;
    public String deltaToken;
}
