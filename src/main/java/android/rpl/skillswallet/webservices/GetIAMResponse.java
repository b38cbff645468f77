/*
 * Response holding the list of in-app messages.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.IAM;

import java.util.List;

public class GetIAMResponse {
    public List<IAM> inAppMessages;
}
