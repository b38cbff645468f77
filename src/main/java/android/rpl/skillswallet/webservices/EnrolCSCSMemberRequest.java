/*
 * Request that ties an app ID, a CSCS number and a card serial number together for enrolment, each
 * stored unchanged.
 */
package android.rpl.skillswallet.webservices;

public class EnrolCSCSMemberRequest   {

    public EnrolCSCSMemberRequest(String appID, String cscsNumber, String cardSerialNumber) {
        this.appID = appID;
        this.cscsNumber = cscsNumber;
        this.cardSerialNumber = cardSerialNumber;
    }

    public String appID;
    public String cscsNumber;
    public String cardSerialNumber;
}
