/*
 * Bean for one scheme membership, reached only through getters and setters. The getters for name,
 * member number, support number and website turn null into an empty string, so display code needs
 * no null check. globalSchemeID and msSchemeID come back as stored, possibly null.
 * getRenderItemCount reports the size of the render item list, while renderImageCount is a
 * separate stored number.
 */
package android.rpl.skillswallet.models;

import java.util.ArrayList;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderItem;

/**
 * This is a scheme membership object. It contains joined scheme info (eg: global scheme ID, member number, support number, website).
 * Optionally some render data (ei: render items, image count) for the scheme.
 */
public class SchemeMembership {

    /**
     * Date joined as a millisecond count; the getter and setter pass it through unchanged.
     */
    private long dateJoinedMillSecs;
    private String globalSchemeID;
    private long lastUpdated;
    private String msSchemeID;
    private String schemeName;
    private String schemeMemberNumber;
    private String supportNumber;
    private String website;
    /**
     * Starts empty, so getRenderItemCount returns 0 before any set.
     */
    private List<CardRenderItem> renderItems = new ArrayList<>();
    private long renderImageCount;
    private boolean isRetired;

    public long getDateJoinedMillSecs() {
        return dateJoinedMillSecs;
    }

    public void setDateJoinedMillSecs(long dateJoinedMillSecs) {
        this.dateJoinedMillSecs = dateJoinedMillSecs;
    }

    public String getGlobalSchemeID() {
        return globalSchemeID;
    }

    public void setGlobalSchemeID(String globalSchemeID) {
        this.globalSchemeID = globalSchemeID;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getMsSchemeID() {
        return msSchemeID;
    }

    public void setMsSchemeID(String msSchemeID) {
        this.msSchemeID = msSchemeID;
    }

    public String getSchemeName() {
        // Example: after setSchemeName(null), this returns "" rather than null.
        return this.schemeName == null ? "" : this.schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeMemberNumber() {
        return this.schemeMemberNumber == null ? "" : this.schemeMemberNumber;
    }

    public void setSchemeMemberNumber(String schemeMemberNumber) {
        this.schemeMemberNumber = schemeMemberNumber;
    }

    public String getSupportNumber() {
        return this.supportNumber == null ? "" : this.supportNumber;
    }

    public void setSupportNumber(String supportNumber) {
        this.supportNumber = supportNumber;
    }

    public String getWebsite() {
        return this.website == null ? "" : this.website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public List<CardRenderItem> getRenderItems() {
        // Returns the live list, so changes made by callers alter this membership.
        return renderItems;
    }

    public long getRenderItemCount() {
        // Reads the list directly, so after setRenderItems(null) this throws.
        return renderItems.size();
    }

    /**
     * Stores the reference as given, with no copy and no null check.
     */
    public void setRenderItems(List<CardRenderItem> renderItems) {
        this.renderItems = renderItems;
    }

    public long getRenderImageCount() {
        // Set independently of renderItems, so the two counts may differ.
        return renderImageCount;
    }

    public void setRenderImageCount(long renderImageCount) {
        this.renderImageCount = renderImageCount;
    }

    public boolean isRetired() {
        return isRetired;
    }

    public void setRetired(boolean retired) {
        this.isRetired = retired;
    }
}
