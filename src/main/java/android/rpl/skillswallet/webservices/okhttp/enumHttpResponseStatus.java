package android.rpl.skillswallet.webservices.okhttp;

/**
 * Outcome of one HttpRequest call. OFFLINE means nothing was sent.
 */
public enum enumHttpResponseStatus {
    SUCCESS,
    HTTP_ERROR,
    EXCEPTION,
    OFFLINE
}
