package android.rpl.skillswallet.webservices;

import java.util.ArrayList;

/**
 * Used as the response type of WebServiceManager.verifySchemeMember. It does not extend
 * BaseHttpResponse, so it carries no HTTP status or raw body.
 */
public class VerifySchemeMemberResponse {

    /**
     * Response parameters from an attempt to verify/enrol a scheme member.
     *  @param isVerified: true if scheme member has been successfully enrolled/verified
     * @param globalSchemeID: globalSchemeID where enrolment succeeded
     * @param schemeMemberNumber: scheme member number for member that has successfuly been verified
     * @param friendlySchemeName: Scheme name to display to user
     * @param schemeSupportNumber: A contact phone number for scheme
     * @param missingVerificationValues: if scheme doesn't know enough about the user, this list will contain details of the additional data points required
     * @param areMissingValues: If this is true, then the missingVerificationValues will be populated indicating the additional verification valued required.
     * @param success: overall success of this request - false if failed for   reasons such as, invalid scheme or not scheme member - true = call succeeded
     *                 set as valid for success/failure
     * @param failureReason: populated if the call failed for whatever reason - can display to user - message is generic to comply with gdpr for: invalid scheme and not scheme member
     *                     valid for failures
     */


    public Boolean isVerified;
    public String globalSchemeID;
    public String schemeMemberNumber;
    public String friendlySchemeName;
    public String schemeSupportNumber;
    public ArrayList<MissingVerificationValue> missingVerificationValues;
    public Boolean areMissingValues;
    /**
     * isVerified, areMissingValues and success are boxed and may be null. Unboxing a null one
     * throws NullPointerException, so check for null first.
     */
    public Boolean success;
    public String failureReason;

}
