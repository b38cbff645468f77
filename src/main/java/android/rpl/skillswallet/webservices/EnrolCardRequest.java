/*
 * Request naming the card to enrol by its global scheme ID and serial number.
 */
package android.rpl.skillswallet.webservices;

public class EnrolCardRequest {

    public EnrolCardRequest(String globalSchemeID, String serialNumber) {
        this.globalSchemeID = globalSchemeID;
        this.serialNumber = serialNumber;
    }

    public String globalSchemeID;
    public String serialNumber;
}
