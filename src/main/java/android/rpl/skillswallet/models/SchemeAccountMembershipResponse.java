/*
 * Scheme membership as returned: friendly name, global ID and member number.
 */
package android.rpl.skillswallet.models;

public class SchemeAccountMembershipResponse {

    public String friendlySchemeName;
    public String globalSchemeID;
    public String schemeMemberNumber;

}
