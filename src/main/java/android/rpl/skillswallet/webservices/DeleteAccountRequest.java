/*
 * Request body for account deletion, carrying only the account password.
 */
package android.rpl.skillswallet.webservices;

public class DeleteAccountRequest {

    public DeleteAccountRequest(String password) {
        this.password = password;
    }

    public String password;
}
