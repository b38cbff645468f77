/*
 * Scheme info result with a boxed success flag and a failure reason.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.SchemeInfo;

public class GetSchemeInfoResponse {
    public Boolean success;
    public String failureReason;
    public SchemeInfo schemeInfo;
}
