/*
 * Request for the render data of one card scheme since a given date.
 */
package android.rpl.skillswallet.webservices;

import java.util.Date;

public class GetCardRenderDataRequest {

    public GetCardRenderDataRequest(String cardSchemeName, Date lastUpdated) {
        this.cardSchemeName = cardSchemeName;
        // Always "Android" here, whatever the caller passes, so every request from this class
        // reports the same platform value.
        this.platform = "Android";
        this.lastUpdated = lastUpdated;
    }

    public String cardSchemeName;
    public String platform;
    public Date lastUpdated;
}
