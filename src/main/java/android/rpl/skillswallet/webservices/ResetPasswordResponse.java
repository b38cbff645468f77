/*
 * Reset result with an expired flag beside success and failure reason.
 */
package android.rpl.skillswallet.webservices;

public class ResetPasswordResponse {
    public boolean success;
    public boolean expired;
    public String failureReason;
}
