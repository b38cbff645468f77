/*
 * Request for swipes, passing the lastUpdated date as given.
 */
package android.rpl.skillswallet.webservices;

import java.util.Date;

public class GetSwipesRequest {

    public GetSwipesRequest(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date lastUpdated;
}
