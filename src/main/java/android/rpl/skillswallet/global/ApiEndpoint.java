package android.rpl.skillswallet.global;

/**
 * Api endpoint for specifying which end point to connect too.
 */
public enum ApiEndpoint {
    MANAGEMENT_SERVER, RENDER_RESOURCES, IAM
}
