/*
 * Result of a password change: a success flag and a failure reason.
 */
package android.rpl.skillswallet.webservices;

public class ChangePasswordResponse {
    public boolean success;
    public String failureReason;
}
