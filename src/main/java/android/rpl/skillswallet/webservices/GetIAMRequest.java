/*
 * Immutable request holding a delta token; a null Long is stored as it is.
 */
package android.rpl.skillswallet.webservices;

public final class GetIAMRequest {
    private final Long IAMDeltaToken;

    public GetIAMRequest(Long _deltaToken) {
        this.IAMDeltaToken = _deltaToken;
    }//constructor

    public final Long getIAMDeltaToken() {
        return IAMDeltaToken;
    }
}
