/*
 * Builds the GetLoadCardList request for a scheme member, named by member number and global scheme
 * ID.
 */
package android.rpl.skillswallet.webservices;

import app.cards.util.IdGenerator;

/**
 * When calling GetLoadCardList
 */
public class GetLoadCardListRequest {

    public GetLoadCardListRequest(String schemeMemberNumber, String globalSchemeID) {
        this.schemeMemberNumber = schemeMemberNumber;
        this.globalSchemeID = globalSchemeID;
        // A new random iVKey is made per instance by IdGenerator.randomString(16), so one object
        // always sends the same key.
        this.iVKey = IdGenerator.randomString(16);
    }

    public String schemeMemberNumber;
    public String globalSchemeID;
    public String iVKey;
}
