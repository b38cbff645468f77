/*
 * Scheme details that a Card loads lazily: identifiers, display name, member number and support
 * number.
 */
package android.rpl.skillswallet.models;

public class SchemeEnrolmentInfo {
    public String globalSchemeID;
    public String friendlySchemeName;
    public String schemeNumber;
    public boolean isHCE;
    public String supportNumber;
    public String msSchemeId;

    public SchemeEnrolmentInfo(String globalSchemeID, String friendlySchemeName, String schemeNumber, String supportNumber, String msSchemeId) {
        this.globalSchemeID = globalSchemeID;
        this.friendlySchemeName = friendlySchemeName;
        this.schemeNumber = schemeNumber;
        // isHCE is not a constructor parameter; it starts false and must be set afterwards.
        this.isHCE = false;
        this.supportNumber = supportNumber;
        this.msSchemeId = msSchemeId;
    }
}
