/*
 * Destinations a NotificationClickAction carries in "ala", matched by constant name.
 */
package android.rpl.skillswallet.global;

public enum AppLaunchActivity {
    dashboard,
    message_list,
    open_message
}
