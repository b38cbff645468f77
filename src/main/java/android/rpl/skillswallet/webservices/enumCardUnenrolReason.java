package android.rpl.skillswallet.webservices;

/**
 * Names the possible reasons for a card to be unenrolled.
 */
public enum enumCardUnenrolReason {
    UNENROLLED_BY_USER,
    EXPIRED,
    CANCELLED,
    DEACTIVATED_BY_SERVER,
    TRANSFERRED,
    SERVER_MANIFEST_CORRECTION,
    CLIENT_APP_ERROR,
    UNKNOWN
}
