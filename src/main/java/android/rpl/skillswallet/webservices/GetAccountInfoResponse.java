/*
 * Account details reply: email address, mobile number and its country code, plus success flag and
 * failure reason.
 */
package android.rpl.skillswallet.webservices;

public class GetAccountInfoResponse {
    public boolean success;
    public String failureReason;
    public String emailAddress;
    public String mobileNumberCountryCode;
    public String mobileNumber;
}
