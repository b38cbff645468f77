/*
 * Render image reply built on BaseHttpResponse, holding a list of images and a delta token.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.RenderResourceImage;
import android.rpl.skillswallet.webservices.okhttp.BaseHttpResponse;

import java.util.ArrayList;
import java.util.List;

public class GetRenderImagesResponse extends BaseHttpResponse {
    public GetRenderImagesResponse(String json, int responseCode, String responseMessage) {
        super(json, responseCode, responseMessage);
        // data starts as an empty list rather than null, so a reply built this way can be looped
        // over at once.
        data = new ArrayList<>();
    }

    public List<RenderResourceImage> data;
    public String deltaToken;
}
