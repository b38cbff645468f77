package android.rpl.skillswallet.webservices;

/**
 * The current password is sent together with the new one.
 */
public class ChangePasswordRequest {
    public ChangePasswordRequest(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public String oldPassword;
    public String newPassword;
}
