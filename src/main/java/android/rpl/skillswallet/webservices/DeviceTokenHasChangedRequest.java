/*
 * Request that pairs an app ID with a new device token after that token changes.
 */
package android.rpl.skillswallet.webservices;

public class DeviceTokenHasChangedRequest {

    public DeviceTokenHasChangedRequest(String appID, String newDeviceToken) {
        this.appID = appID;
        this.newDeviceToken = newDeviceToken;
    }

    public String appID;
    public String newDeviceToken;
}
