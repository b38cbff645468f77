/*
 * Gson-mapped extras for a rich notification: images, a QR code, two button arrays, attachments
 * and a click action, each under a short JSON key.
 */
package android.rpl.skillswallet.models;

import com.google.gson.annotations.SerializedName;

public class RichNotificationOptions {
    @SerializedName("hiu")
    public String heroImageURL;

    @SerializedName("siu")
    public String schemeImageURL;

    @SerializedName("qrc")
    public String qrCode;

    @SerializedName("nbtns")
    public ButtonNotificationClickAction[] NotificationButtonActions;

    @SerializedName("btns")
    public ButtonNotificationClickAction[] InAppMessageButtonActions;

    /**
     * Arrays stay null when their key is absent, so check before iterating.
     */
    @SerializedName("atts")
    public InAppMessageAttachment[] InAppMessageAttachments;

    @SerializedName("nca")
    public NotificationClickAction notificationClickAction;
}
