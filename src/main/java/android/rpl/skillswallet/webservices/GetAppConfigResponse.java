package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.SchemeInfo;
import android.rpl.skillswallet.models.SchemeMembershipInfo;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

/** Details returned from a Web Service call to GetAppConfig */
public class GetAppConfigResponse {

    public List<SchemeInfo> schemeInfo;
    public List<SchemeMembershipInfo> schemeMembershipInfo;
    /**
     * Kept as a string and not parsed here.
     */
    public String updateCheckTimeUTC;
    public String inAppMessageFromServer;
    
    /**
     * JSON form of a {@link RegionConfig}, parsed by {@link #getRegionConfig()}
     */
    public String regionConfig;

	/**
	 * Parses on every call with a new Gson and returns null for a null or empty string. Malformed
	 * JSON makes Gson throw JsonSyntaxException.
	 */
	public RegionConfig getRegionConfig() {
		if (TextUtils.isEmpty(regionConfig)) {
			return null;
		}

		return new Gson().fromJson(regionConfig, RegionConfig.class);
	}
}
