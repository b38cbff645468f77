/*
 * Click action for a button, adding a label and a delete-on-done flag.
 */
package android.rpl.skillswallet.models;

import com.google.gson.annotations.SerializedName;

public class ButtonNotificationClickAction extends NotificationClickAction {
    @SerializedName("bla")
    public String buttonLabel;

    @SerializedName("dod")
    public boolean deleteOnDone;
}
