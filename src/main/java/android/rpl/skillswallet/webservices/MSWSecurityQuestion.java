package android.rpl.skillswallet.webservices;

/**
 * Security question returned from the web service
 */
public class MSWSecurityQuestion {
    /**
     * A long, the same type as securityQuestionID in RegisterAppNewAccountRequest.
     */
    public long questionID;
    public String question;
}
