package android.rpl.skillswallet.webservices;

import java.util.Map;

public class VerifySchemeMemberRequest {

    /**
     * Class used to request verification of a scheme member.
     *
     * @param verificationValues must contain any data points required to identify the member.
     */

    public String registrationNumber;
    public Map<String, String> verificationValues;

    /**
     * Stores the map reference as given, so changes the caller makes to it before sending appear
     * in the request.
     */
    public VerifySchemeMemberRequest(String registrationNumber, Map<String, String> verificationValues) {
        this.registrationNumber = registrationNumber;
        this.verificationValues = verificationValues;
    }

}
