package android.rpl.skillswallet.webservices.auth;

/**
 * Nothing in the reply is read; the call only tests the bearer token.
 */
public class SecurePingResponse {
}
