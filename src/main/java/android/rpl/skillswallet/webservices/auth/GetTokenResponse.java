package android.rpl.skillswallet.webservices.auth;

/**
 * Reply of the token endpoint, for both the password and the refresh_token grant. Field names
 * follow the OAuth JSON keys.
 */
public class GetTokenResponse {
    public String access_token;
    public String token_type;
    /**
     * Seconds, kept as a string; AuthTokenManager parses it.
     */
    public String expires_in;
    public String refresh_token;
}
