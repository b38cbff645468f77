/*
 * Pairs a render-items response with a render-images response in one object. Either may be null,
 * since the constructor stores them without checks.
 */
package android.rpl.skillswallet.models;

import android.rpl.skillswallet.webservices.GetRenderImagesResponse;
import android.rpl.skillswallet.webservices.GetRenderItemsResponse;

public class RenderResourcesResponse {
    public GetRenderItemsResponse renderItemsResponse;
    public GetRenderImagesResponse renderImagesResponse;

    public RenderResourcesResponse(GetRenderItemsResponse renderItemsResponse, GetRenderImagesResponse renderImagesResponse) {
        this.renderItemsResponse = renderItemsResponse;
        this.renderImagesResponse = renderImagesResponse;
    }
}
