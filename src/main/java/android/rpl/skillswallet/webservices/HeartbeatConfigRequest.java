/*
 * Heartbeat request carrying the application ID and a new device token, stored as passed.
 */
package android.rpl.skillswallet.webservices;

public class HeartbeatConfigRequest {

    public HeartbeatConfigRequest(String applicationID, String newDeviceToken) {
        this.applicationID = applicationID;
        this.newDeviceToken = newDeviceToken;
    }

    public String applicationID;
    public String newDeviceToken;
}
