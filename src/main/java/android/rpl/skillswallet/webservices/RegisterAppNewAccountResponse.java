/*
 * New-account result with app ID, account number and an email-in-use flag.
 */
package android.rpl.skillswallet.webservices;

public class RegisterAppNewAccountResponse {
    public boolean success;
    public boolean isEmailAlreadyInUse;
    public String failureReason;
    public String appID;
    public long accountNumber;
}
