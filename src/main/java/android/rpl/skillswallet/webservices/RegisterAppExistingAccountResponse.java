/*
 * Registration result for an existing account: app ID, account number, name and mobile details,
 * with a success flag and a failure reason.
 */
package android.rpl.skillswallet.webservices;

public class RegisterAppExistingAccountResponse {
    public boolean success;
    public String failureReason;
    public String appID;
    public long accountNumber;
    public String firstName;
    public String surname;
    public String mobileNumberCountryCode;
    public String mobileNumber;
}
