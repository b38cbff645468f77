/*
 * Pairs a scheme ID with the member number held for that scheme.
 */
package android.rpl.skillswallet.models;

public class SchemeAccountMembership {

    public long schemeID;
    public String schemeMemberNumber;

    public SchemeAccountMembership(long schemeID, String schemeMemberNumber){
        this.schemeID = schemeID;
        this.schemeMemberNumber = schemeMemberNumber;
    }
}
