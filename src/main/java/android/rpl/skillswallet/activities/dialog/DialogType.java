/*
 * Kinds of dialog or message a DialogConfig can request.
 */
package android.rpl.skillswallet.activities.dialog;

public enum DialogType {
    ok_dialog,
    toast_message,
    scheme_verification_failed,
    ok_dialog_with_action,
    login_dialog
}
