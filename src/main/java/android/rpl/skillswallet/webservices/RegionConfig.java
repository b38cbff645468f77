/*
 * Immutable region settings holding one flag; GetAppConfigResponse.getRegionConfig parses the
 * regionConfig JSON into this type.
 */
package android.rpl.skillswallet.webservices;

/**
 * Region settings parsed from {@link GetAppConfigResponse#regionConfig}
 */
public final class RegionConfig {
	private final boolean showDashboardMessagesPromo;

	public RegionConfig(boolean showDashboardMessagesPromo) {
		this.showDashboardMessagesPromo = showDashboardMessagesPromo;
	}

	public final boolean getShowDashboardMessagesPromo() {
		return showDashboardMessagesPromo;
	}
}
