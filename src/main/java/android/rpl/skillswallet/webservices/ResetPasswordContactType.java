/*
 * Entry in the mobile number list of a password reset, pairing an ID with display text.
 */
package android.rpl.skillswallet.webservices;

public class ResetPasswordContactType {

    public String numberID;
    public String numberDisplay;
}
