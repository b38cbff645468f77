/*
 * Describes a dialog to show: title, message, dialog type, optional choice strings and a
 * cancelable flag. Each constructor sets a different subset of these and the getters return them.
 * Options stay null and cancelable stays false unless one of the fuller constructors supplies
 * them.
 */
package android.rpl.skillswallet.activities.dialog;

import android.content.DialogInterface;

public class DialogConfig {

    private String title;
    private String message;
    private String[] options;
    private boolean cancelable = false;
    private DialogType type;
    /**
     * Package-visible, and null unless the listener constructor was used.
     */
    DialogInterface.OnDismissListener onDismissListener;

    /**
     * The only constructor that sets a dismiss listener, and it always fixes the type to
     * ok_dialog_with_action.
     */
    public DialogConfig(String title, String message, DialogInterface.OnDismissListener onDismissListener) {
        this.title = title;
        this.message = message;
        this.type = DialogType.ok_dialog_with_action;
        this.onDismissListener = onDismissListener;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() { return onDismissListener; }

    public String getMessage() { return this.message; }

    public String getTitle() { return this.title; }

    public DialogType getType() { return this.type; }

    /**
     * Returns the stored array itself, or null when no options constructor was used.
     */
    public String[] getOptions() { return this.options; }

    public boolean isCancelable() { return this.cancelable; }

    public DialogConfig(String title, String message, DialogType type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public DialogConfig(String title, String message, DialogType type, String[] options) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.options = options;
    }

    public DialogConfig(String title, String message, DialogType type, String[] options, boolean cancelable) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.options = options;
        this.cancelable = cancelable;
    }
}
