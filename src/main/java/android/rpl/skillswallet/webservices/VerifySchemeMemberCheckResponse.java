package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.SchemeInfo;
import android.rpl.skillswallet.webservices.okhttp.BaseHttpResponse;

import java.util.ArrayList;

/**
 * Unlike VerifySchemeMemberResponse, this type extends BaseHttpResponse. It therefore also carries
 * the URL, HTTP status and raw body of the synchronous call made by
 * WebServiceManager.verifySchemeMemberCheck.
 */
public class VerifySchemeMemberCheckResponse extends BaseHttpResponse {

    /**
     * @param schemeInfoLite:             contains info about the scheme so can transition UI and setup local variables
     * @param areMissingValues:           true if there are missing values required to verify scheme member enrolment
     * @param missingVerificationValues:  if scheme doesn't know enough about the user, this list will contain details of the additional data points required
     * @param isVerified:                 true if scheme member has been successfully enrolled/verified
     * @param globalSchemeID:             globalSchemeID where enrolment succeeded - valid when isVerified = true
     * @param schemeMemberNumber:         scheme member number for member that has successfuly been verified
     * @param cardData:                   additional meta data to to create the card - valid when isVerified = true
     * @param cardDataSignature:          signature of cardData to ensure authenticity
     * @param cardDataSyncDateTime:       date/time that card was generated incase multiple card responses  - valid when isVerified = true
     * @param friendlySchemeName:         Scheme name to display to user - valid when isVerified = true
     * @param schemeSupportNumber:        A contact phone number for scheme - valid when isVerified = true
     * @param isMembershipAlreadyInUse:   Is this membership number already enrolled and in use locally/on another device.
     * @param memberEmailAddress:         The member email address to be displayed on the enrolled card
     * @param memberMobileNumber:         The member mobile number to be displayed on the enrolled card
     * @param success:                    overall success of this request - false if failed for   reasons such as, invalid scheme or not scheme member - true = call succeeded
     * @param failureReason:              If the call failed for whatever reason - can display to user - message is generic to comply with gdpr for: inavlid scheme and not scheme member - valid for iffailure
     */
    public boolean success;
    public String failureReason;
    public boolean isVerified;
    public String globalSchemeID;
    public String schemeMemberNumber;
    public String cardData;
    public String cardDataSignature;
    public String cardDataSyncDateTime;
    public String friendlySchemeName;
    public String schemeSupportNumber;
    public boolean isMembershipAlreadyInUse;
    public ArrayList<MissingVerificationValue> missingVerificationValues;
    /**
     * areMissingValues is a boxed Boolean and may be null, so compare it with Boolean.TRUE instead
     * of unboxing it. success, isVerified and isMembershipAlreadyInUse are primitives and read
     * false when never set.
     */
    public Boolean areMissingValues;
    public String memberEmailAddress;
    public String memberMobileNumber;

    public SchemeInfo schemeInfoLite;

    /**
     * Nothing is parsed here; the constructor only passes the raw response text, status code and
     * status message to BaseHttpResponse.
     */
    public VerifySchemeMemberCheckResponse(String responseString, int statusCode, String responseMessage) {
        super(responseString, statusCode, responseMessage);
    }
}
