/*
 * Request for a forgotten username, naming the account by mobile number, with the country code
 * held as a separate string.
 */
package android.rpl.skillswallet.webservices;

public class ForgottenUsernameRequest {

    public ForgottenUsernameRequest(String mobileNumberCountryCode, String mobileNumber) {
        this.mobileNumberCountryCode = mobileNumberCountryCode;
        this.mobileNumber = mobileNumber;
    }

    public String mobileNumberCountryCode;
    public String mobileNumber;
}
