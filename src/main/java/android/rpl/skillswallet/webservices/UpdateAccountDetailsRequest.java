/*
 * Account update request that changes only the mobile number, with its country code held as a
 * separate string.
 */
package android.rpl.skillswallet.webservices;

public class UpdateAccountDetailsRequest {

    public UpdateAccountDetailsRequest(String mobileNumberCountryCode, String mobileNumber) {
        this.mobileNumberCountryCode = mobileNumberCountryCode;
        this.mobileNumber = mobileNumber;
    }

    public String mobileNumberCountryCode;
    public String mobileNumber;
}
