/*
 * Gson-mapped click behaviour for a notification, keyed by short JSON names.
 * ButtonNotificationClickAction extends it with button fields.
 */
package android.rpl.skillswallet.models;

import android.rpl.skillswallet.global.AppLaunchActivity;
import android.rpl.skillswallet.global.NotificationActionType;

import com.google.gson.annotations.SerializedName;

public class NotificationClickAction {

    @SerializedName("typ")
    public NotificationActionType actionType;

    /**
     * Boxed, so a missing "trusted" key leaves null rather than false.
     */
    @SerializedName("trusted")
    public Boolean trusted;

    @SerializedName("url")
    public String url;

    @SerializedName("ams")
    public String actionMessageSuccess;

    @SerializedName("ala")
    public AppLaunchActivity appLaunchActivity;
}
