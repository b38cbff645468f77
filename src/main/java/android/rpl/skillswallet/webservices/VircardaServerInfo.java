/*
 * Describes one server region, keeping its region configuration as a raw JSON string that is
 * parsed only on request.
 */
package android.rpl.skillswallet.webservices;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class VircardaServerInfo {
    public String url;
    public boolean isDefault;
    public String regionCode;
    public String regionDisplayName;
    public String regionConfig;
    public boolean showFastLoadBanner = false;

    public List<RegionScheme> schemes = new ArrayList<>();

    /**
     * Returns null when regionConfig is null or empty; otherwise each call builds a new
     * RegionConfig with Gson.
     */
    public RegionConfig getRegionConfig() {
        if(TextUtils.isEmpty(regionConfig)) return null;

        Gson jm = new Gson();
        return jm.fromJson(regionConfig, RegionConfig.class);
    }
}
