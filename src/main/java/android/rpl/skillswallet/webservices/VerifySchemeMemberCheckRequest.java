/*
 * Verification check for a scheme member: a registration number plus named verification values.
 */
package android.rpl.skillswallet.webservices;

import app.cards.util.IdGenerator;

import java.util.Map;

public class VerifySchemeMemberCheckRequest {

    public VerifySchemeMemberCheckRequest(String registrationNumber, Map<String, String> verificationValues) {
        this.registrationNumber = registrationNumber;
        // The map is stored by reference, so changing it after construction changes what this
        // request sends.
        this.verificationValues = verificationValues;
        // A new random iVKey from IdGenerator.randomString(16) for each instance.
        this.iVKey = IdGenerator.randomString(16);
    }

    public String registrationNumber;
    public Map<String, String> verificationValues;
    public String iVKey;
}
