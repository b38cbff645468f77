/*
 * Result of a PIN send: a success flag and a failure reason.
 */
package android.rpl.skillswallet.webservices;

public class ResetPasswordSendPINResponse {
    public boolean success;
    public String failureReason;
}
