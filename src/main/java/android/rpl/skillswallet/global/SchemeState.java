/*
 * State held in Scheme.schemeState: either active or revoked.
 */
package android.rpl.skillswallet.global;

public enum SchemeState {
    ACTIVE, REVOKED
}
