/*
 * Result of account deletion, with its own flag for whether the password was valid.
 */
package android.rpl.skillswallet.webservices;

public class DeleteAccountResponse {
    public boolean success;
    public String failureReason;
    public boolean passwordValid;
}
