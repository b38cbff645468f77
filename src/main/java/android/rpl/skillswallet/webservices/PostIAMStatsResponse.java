/*
 * Reply whose private success flag can be read only through getSuccess().
 */
package android.rpl.skillswallet.webservices;

public final class PostIAMStatsResponse {
    private boolean success;
    public final boolean getSuccess() { return this.success; }
}
