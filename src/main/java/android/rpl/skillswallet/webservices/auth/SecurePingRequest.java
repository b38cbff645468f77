/*
 * Request body for the secure ping, carrying one string value.
 */
package android.rpl.skillswallet.webservices.auth;

public class SecurePingRequest {
    public SecurePingRequest(String value) {
        this.value = value;
    }

    public String value;
}
