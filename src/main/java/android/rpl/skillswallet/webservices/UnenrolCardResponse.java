/*
 * Unenrol result: a success flag and a failure reason.
 */
package android.rpl.skillswallet.webservices;

public class UnenrolCardResponse {
    public boolean success;
    public String failureReason;
}
