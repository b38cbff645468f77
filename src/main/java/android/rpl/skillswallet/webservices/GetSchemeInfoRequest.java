/*
 * Request for scheme info, keyed by one global scheme ID.
 */
package android.rpl.skillswallet.webservices;

public class GetSchemeInfoRequest {

    public GetSchemeInfoRequest(String globalSchemeID) {
        this.globalSchemeID = globalSchemeID;
    }

    public String globalSchemeID;
}
