/*
 * Result of an email address change: a success flag and a failure reason.
 */
package android.rpl.skillswallet.webservices;

public class ChangeEmailAddressResponse {
    public boolean success;
    public String failureReason;
}
