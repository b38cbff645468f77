/*
 * Stored scheme settings: identifiers, branding, QR key and IV, retention periods and render delta
 * tokens. Two checks derive state from these strings. Operational status comes from msSchemeID,
 * and render availability comes from the two delta tokens.
 */
package android.rpl.skillswallet.models;

import android.rpl.skillswallet.global.SchemeState;
import android.text.TextUtils;

public class Scheme {
    public int schemeID;
    public String globalSchemeID;
    public String msSchemeID;
    public String metadataID;
    public String icon;
    public String schemeURL;
    public String friendlySchemeName;
    public String supportNumber;
    public String qRKey;
    public String qRIV;
    public String qRCodeDisplayMessageHTML;
    public int refreshCardDataEveryHours;
    public boolean active;
    public boolean isSkillSightScheme;
    public boolean isRetired;
    public int cancelledCardRetentionBeforeAutoRemoveInDays;
    public int expiredCardRetentionBeforeAutoRemoveInDays;
    public String cardDataEncryptionKey;
    public String renderItemsDeltaToken;
    public String renderImagesDeltaToken;
    public SchemeState schemeState;

    private static final String MS_SCHEME_ID_NON_OPERATIONAL_PREFIX = "non-operational-";

    public boolean isSchemeOperational() {
        // Example: null, "" or "non-operational-x" give false, while "abc" gives true. The prefix
        // match is case-sensitive.
        return !TextUtils.isEmpty(msSchemeID) && !msSchemeID.startsWith(MS_SCHEME_ID_NON_OPERATIONAL_PREFIX);
    }

    public boolean renderResourcesExist() {
        // Both delta tokens must be non-empty; one alone gives false.
        return !TextUtils.isEmpty(renderImagesDeltaToken) && !TextUtils.isEmpty(renderItemsDeltaToken);
    }
}
