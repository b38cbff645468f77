/*
 * Action kinds held in NotificationClickAction's "typ" field, matched by name.
 */
package android.rpl.skillswallet.global;

public enum NotificationActionType {
    app,
    browser,
    send_result,
}
