/*
 * Holds one in-app message with its scheme, logo and read state. Most fields are fixed by the
 * constructor. The id, scheme id, logo type, logo data and website URL are set afterwards, and
 * readMS changes only through setAsRead. Read state comes from readMS alone, and the rich options
 * can be turned back into JSON with Gson.
 */
package android.rpl.skillswallet.models;

import android.rpl.skillswallet.global.LogoType;

import com.google.gson.Gson;

/**
 * A stored in-app message. It is passed to the message dialog as Gson JSON, so it keeps plain
 * fields.
 */
public class ServerNotification {
    /**
     * The constructor does not set it, so it stays 0 until setId is called.
     */
    private long id;
    private final String requestId;
    /**
     * Boxed, so unlike receivedMS it may be null.
     */
    private final Long timestamp;
    private final String title;
    private final String message;
    private String globalSchemeId;
    private LogoType notificationLogoType;
    private final long receivedMS;
    /**
     * 0 while unread.
     */
    private long readMS;
    private final RichNotificationOptions richNotificationOptions;
    private final String schemeMemberNumber;
    private String logoBase64;
    private String schemeWebsiteURL;

    public ServerNotification(String requestId, Long timestamp, String title, String message, String globalSchemeId,
                              LogoType notificationLogoType, long receivedMS, long readMS,
                              RichNotificationOptions richNotificationOptions, String schemeMemberNumber) {
        this.requestId = requestId;
        this.timestamp = timestamp;
        this.title = title;
        this.message = message;
        this.globalSchemeId = globalSchemeId;
        this.notificationLogoType = notificationLogoType;
        this.receivedMS = receivedMS;
        // Kept exactly as given, so a message rebuilt from storage keeps its read state.
        this.readMS = readMS;
        this.richNotificationOptions = richNotificationOptions;
        this.schemeMemberNumber = schemeMemberNumber;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRequestId() {
        return requestId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getGlobalSchemeId() {
        return globalSchemeId;
    }

    public void setGlobalSchemeId(String globalSchemeId) {
        this.globalSchemeId = globalSchemeId;
    }

    public LogoType getNotificationLogoType() {
        return notificationLogoType;
    }

    public void setNotificationLogoType(LogoType notificationLogoType) {
        this.notificationLogoType = notificationLogoType;
    }

    public long getReceivedMS() {
        return receivedMS;
    }

    public long getReadMS() {
        return readMS;
    }

    /**
     * A readMS of 0 or any negative value counts as unread.
     */
    public boolean isRead() {
        return readMS > 0;
    }

    public void setAsRead() {
        // Stamps the current wall-clock time in milliseconds; a second call moves the time
        // forward, and none of the shown methods clears it.
        this.readMS = System.currentTimeMillis();
    }

    public RichNotificationOptions getRichNotificationOptions() {
        return richNotificationOptions;
    }

    /**
     * Null when there are no options.
     */
    public String getRichNotificationOptionsJSON() {
        // A fresh Gson per call; the JSON keys follow the field names of RichNotificationOptions.
        return richNotificationOptions == null ? null : new Gson().toJson(richNotificationOptions);
    }

    public String getSchemeMemberNumber() {
        return schemeMemberNumber;
    }

    public String getLogoBase64() {
        return logoBase64;
    }

    public void setLogoBase64(String logoBase64) {
        this.logoBase64 = logoBase64;
    }

    public void setSchemeWebsiteURL(String schemeWebsiteURL) {
        this.schemeWebsiteURL = schemeWebsiteURL;
    }
}
