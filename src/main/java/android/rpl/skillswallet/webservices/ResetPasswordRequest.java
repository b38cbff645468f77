/*
 * Final reset request: email, session ID, PIN and new password.
 */
package android.rpl.skillswallet.webservices;

public class ResetPasswordRequest {

    /**
     * newPassword comes before pin in the arguments, though the fields declare pin first, so
     * swapped arguments would compile and send the wrong values.
     */
    public ResetPasswordRequest(String emailAddress, String sessionID,  String newPassword, String pin) {
        this.emailAddress = emailAddress;
        this.sessionID = sessionID;
        this.pin  = pin;
        this.newPassword = newPassword;
    }

    public String emailAddress;
    public String sessionID;
    public String pin;
    public String newPassword;
}
