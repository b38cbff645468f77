/*
 * Registration request for this app against an existing account: email and password, plus an
 * AppRegistrationDetails built from the device token, telephone number and display name. The two
 * constructors differ only in the mobile fields: the shorter one sets both to null, and the longer
 * one stores them as given.
 */
package android.rpl.skillswallet.webservices;

public class RegisterAppExistingAccountRequest {

    /**
     * Register app request that uses existing account details, without a mobile number
     */
    public RegisterAppExistingAccountRequest(String emailAddress, String password,
                                             String deviceToken, String telephoneNumber, String preferredNameForDisplay) {
        this.emailAddress = emailAddress;
        this.password = password;
        // AppRegistrationDetails also reads the software version, device UUID and rooted flag as
        // it is built; preferredNameForDisplay ends up in its deviceDetails field.
        this.AppRegistrationDetails = new AppRegistrationDetails(deviceToken, telephoneNumber, preferredNameForDisplay);

        // Explicitly null, so in this form neither mobile field carries a value.
        this.mobileNumber = null;
        this.mobileNumberCountryCode = null;
    }

    /**
     * Register app request that uses existing account details together with a mobile number
     */
    public RegisterAppExistingAccountRequest(String emailAddress,
                                             String password,
                                             String deviceToken,
                                             String telephoneNumber,
                                             String preferredNameForDisplay,
                                             String mobileNumberCountryCode,
                                             String mobileNumber
    ) {
        this.emailAddress = emailAddress;
        this.password = password;

        // Country code and number are stored unchanged and are not checked here.
        this.mobileNumberCountryCode = mobileNumberCountryCode;
        this.mobileNumber = mobileNumber;

        // telephoneNumber goes inside the details object, apart from the top-level mobileNumber
        // fields.
        this.AppRegistrationDetails = new AppRegistrationDetails(deviceToken, telephoneNumber, preferredNameForDisplay);
    }

    public String emailAddress;
    public String password;
    public AppRegistrationDetails AppRegistrationDetails;

    public String mobileNumberCountryCode;
    public String mobileNumber;
}
