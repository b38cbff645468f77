package android.rpl.skillswallet.webservices;

import app.cards.util.AppInfo;

import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;

/**
 * Device and app details nested in both register-app requests. Its values are read from global
 * state when the object is built.
 */
public class AppRegistrationDetails {

    /*** Constructor for objects in {@link RegisterAppExistingAccountRequest} and
     * {@link RegisterAppNewAccountRequest} ***/
    public AppRegistrationDetails(String deviceToken, String mobileNumber,
                                  String preferredNameForDisplay){
        // Parameter and field names differ: mobileNumber goes to telephoneNumber, and
        // preferredNameForDisplay goes to deviceDetails.
        this.deviceToken = deviceToken;
        this.telephoneNumber = mobileNumber;
        this.deviceDetails = preferredNameForDisplay;
        this.softwareVersion = AppInfo.getSoftwareVersion();
		this.hardwareDeviceID = AppPreferences.deviceUuid;
        // AppMain.deviceMayBeRooted is a boxed Boolean, and unboxing null would throw, so a null flag is
        // sent as false.
        Boolean appFlag = AppMain.deviceMayBeRooted;
        this.deviceMayHaveBeenRooted = appFlag == null ? false : appFlag;
    }

    public String deviceToken;
    public boolean deviceMayHaveBeenRooted;
    public String telephoneNumber;
    public String deviceDetails;
    public String softwareVersion;
    public String appName = "Vircarda";
    /**
     * This is lower-case "android", while GetCardRenderDataRequest sends "Android".
     */
    public String platform = "android";
	public String hardwareDeviceID;
}
