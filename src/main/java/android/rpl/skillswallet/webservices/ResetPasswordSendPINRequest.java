/*
 * Asks for a reset PIN to be sent, naming the email address, session ID and chosen mobile ID.
 */
package android.rpl.skillswallet.webservices;

public class ResetPasswordSendPINRequest {

    public ResetPasswordSendPINRequest(String emailAddress, String sessionID, String mobileID) {
        this.emailAddress = emailAddress;
        this.sessionID = sessionID;
        this.mobileID = mobileID;
    }

    public String emailAddress;
    public String sessionID;
    public String mobileID;
}
