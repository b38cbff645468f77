/*
 * Account record holding names, email, application ID and a mobile number split by country code.
 */
package android.rpl.skillswallet.models;

public class RPLAccount {
    public long AccountNumber;
    public String FirstName;
    public String Surname;
    public String MobileCountryCode;
    public String MobileNumber;
    public String EmailAddress;
    public String ApplicationID;
}
