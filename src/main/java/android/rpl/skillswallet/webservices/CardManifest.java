/*
 * Per-card entry of the manifest list carried by GetCardManifestResponse.
 */
package android.rpl.skillswallet.webservices;

public class CardManifest {
    public String serialNumber;
    public boolean isActive;
    public boolean forceCardDataRefresh;
	public String loadedAppID;
}
