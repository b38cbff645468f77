/*
 * Registration request that creates a new account, putting credentials, name, mobile number, one
 * security question answer and device details in one body.
 */
package android.rpl.skillswallet.webservices;

public class RegisterAppNewAccountRequest {

    public RegisterAppNewAccountRequest(String emailAddress,
                                        String password,
                                        String firstName,
                                        String surname,
                                        String mobileCountryCode,
                                        String mobileNumber,
                                        long securityQuestionID,
                                        String securityQuestionAnswer,
                                        String deviceToken,
                                        String telephoneNumber,
                                        String preferredNameForDisplay) {
        this.emailAddress = emailAddress;
        this.password = password;
        this.firstName = firstName;
        this.surname = surname;
        this.mobileNumber = mobileNumber;
        // The parameter mobileCountryCode fills mobileNumberCountryCode; in the argument list the
        // code comes before the number.
        this.mobileNumberCountryCode = mobileCountryCode;
        // A primitive long, so it is always sent and can never be null.
        this.securityQuestionID = securityQuestionID;
        this.securityQuestionAnswer = securityQuestionAnswer;
        // deviceToken, telephoneNumber and preferredNameForDisplay go into AppRegistrationDetails,
        // which also captures the software version, device UUID and rooted flag at this moment;
        // telephoneNumber is apart from mobileNumber above.
        this.AppRegistrationDetails = new AppRegistrationDetails(deviceToken, telephoneNumber, preferredNameForDisplay);
    }

    public String emailAddress;
    public String password;
    public String firstName;
    public String surname;
    public String mobileNumberCountryCode;
    public String mobileNumber;
    public long securityQuestionID;
    public String securityQuestionAnswer;
    public AppRegistrationDetails AppRegistrationDetails;
}
