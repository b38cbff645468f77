/*
 * Enrolment result: a success flag, a failure reason and a card read token.
 */
package android.rpl.skillswallet.webservices;

public class EnrolCardResponse {
    public boolean success;
    public String failureReason;
	public String cardReadToken;
}
