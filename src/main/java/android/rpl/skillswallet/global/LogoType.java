/*
 * Logo choice carried in ServerNotificationData's "logoType" field, matched by name.
 */
package android.rpl.skillswallet.global;

public enum LogoType {
    system,
    scheme,
}
