/*
 * Request body carrying a new email address together with the account password.
 */
package android.rpl.skillswallet.webservices;

public class ChangeEmailAddressRequest {

    public ChangeEmailAddressRequest(String newEmailAddress, String password) {
        this.newEmailAddress = newEmailAddress;
        this.password = password;
    }

    public String newEmailAddress;
    public String password;
}
