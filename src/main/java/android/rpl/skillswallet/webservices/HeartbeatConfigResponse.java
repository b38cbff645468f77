/*
 * Heartbeat reply, holding only a success flag.
 */
package android.rpl.skillswallet.webservices;

public class HeartbeatConfigResponse {

    public boolean success;
}
