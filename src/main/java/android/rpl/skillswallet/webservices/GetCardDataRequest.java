/*
 * Request for one card's data by serial number and global scheme ID.
 */
package android.rpl.skillswallet.webservices;

import app.cards.util.IdGenerator;

public class GetCardDataRequest {

    public GetCardDataRequest(String serialNumber, String globalSchemeID) {
        this.globalSchemeID = globalSchemeID;
        this.serialNumber = serialNumber;
        // Each instance gets a new random iVKey from IdGenerator.randomString(16), so reusing an
        // object resends the same key.
        this.iVKey = IdGenerator.randomString(16);
    }

    public String serialNumber;
    public String globalSchemeID;
    public String iVKey;
}
