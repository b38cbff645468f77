/*
 * Records one in-app message event: which message, what kind of event, and when. Those three
 * values are fixed at construction. The id and componentID are filled in later through their
 * setters.
 */
package android.rpl.skillswallet.models;

import android.rpl.skillswallet.global.IAMAppEventType;

/**
 * In-App message stats data object.
 */
public final class IAMStat {
    private final String iamId;
    private final IAMAppEventType iamAppEventType;
    /**
     * Event time exactly as the caller supplied it; nothing here converts it.
     */
    private final long occurredAtMS;
    private long id;
    private String componentID;

    public IAMStat(String iamId, IAMAppEventType iamAppEventType, long occurredAtMS) {
        this.iamId = iamId;
        this.iamAppEventType = iamAppEventType;
        this.occurredAtMS = occurredAtMS;
        // The id starts at -1 rather than 0 and changes only through setId.
        this.id = -1L;
    }

    /**
     * Null until setComponentID is called, because the constructor never sets it.
     */
    public final String getComponentID() {
        return this.componentID;
    }

    public final IAMAppEventType getIamAppEventType() {
        return this.iamAppEventType;
    }

    public final String getIamId() {
        return this.iamId;
    }

    public final long getId() {
        return this.id;
    }

    public final long getOccurredAtMS() {
        return this.occurredAtMS;
    }

    public final void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public final void setId(long id) {
        this.id = id;
    }
}
