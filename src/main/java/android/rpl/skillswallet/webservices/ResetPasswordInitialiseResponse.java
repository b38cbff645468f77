/*
 * Reset start result, listing the mobile numbers offered as contact choices.
 */
package android.rpl.skillswallet.webservices;

import java.util.ArrayList;

public class ResetPasswordInitialiseResponse {
    public boolean success;
    public String failureReason;
    public ArrayList<ResetPasswordContactType> mobileNumbers;
}
