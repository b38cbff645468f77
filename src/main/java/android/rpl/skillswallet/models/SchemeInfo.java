/*
 * Flat scheme record that combines settings such as the QR key, IV and retention periods with
 * membership details like join date and member number. joinDate is kept as an unparsed string.
 */
package android.rpl.skillswallet.models;

public class SchemeInfo {

    public String globalSchemeID;
    public String schemePrefix;
    public String friendlySchemeName;
    public String supportNumber;
    public String icon;
    public String schemeURL;
    public String dataEndPoint;
    public String qrKey;
    public String qriv;
    public String qrCodeInAppDisplayMessageHTML;
    public int cancelledCardRetentionBeforeAutoRemoveInDays;
    public int expiredCardRetentionBeforeAutoRemoveInDays;
    public boolean isRetired;
    public int refreshCardDataEveryHours;
    public String cardDataEncryptionKey;
    public String joinDate;
    public String schemeMemberNumber;
    public String msSchemeID;
    public String metadataID;
    public boolean isSkillSightScheme;

}
