/*
 * Gson-mapped notification from the server: target card serial and scheme, timestamp, logo type,
 * rich options and a persistence flag.
 */
package android.rpl.skillswallet.models;

import android.rpl.skillswallet.global.LogoType;

import com.google.gson.annotations.SerializedName;

/**
 * Notification record from the remote server.
 */
public class ServerNotificationData {
    @SerializedName("id")
    public String id;

    @SerializedName("serialNumber")
    public String serialNumber;

    @SerializedName("globalSchemeId")
    public String globalSchemeId;

    /**
     * Boxed Long, so a missing "ts" stays null, and unboxing it would throw.
     */
    @SerializedName("ts")
    public Long timestamp;

    @SerializedName("logoType")
    public LogoType logoType;

    @SerializedName("rno")
    public RichNotificationOptions richNotificationOptions;

    @SerializedName("doNotPersist")
    public boolean doNotPersist;
}
