/*
 * Success flag and failure reason for an account update.
 */
package android.rpl.skillswallet.webservices;

/**
 * Response from UpdateAccountDetails
 */
public class UpdateAccountDetailsResponse {
    public boolean success;
    public String failureReason;
}
