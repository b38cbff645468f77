/*
 * Result of a forgotten username request: a success flag and a failure reason.
 */
package android.rpl.skillswallet.webservices;

public class ForgottenUsernameResponse {
    public boolean success;
    public String failureReason;
}
