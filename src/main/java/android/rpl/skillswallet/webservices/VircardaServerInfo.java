package android.rpl.skillswallet.webservices;

import android.text.TextUtils;

import support.json.core.JsonMapper;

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
     * Parses regionConfig again on every call and returns a new object each time. Returns null
     * when the string is null or empty, so keep the result rather than calling this repeatedly.
     */
    public RegionConfig getRegionConfig() {
        if(TextUtils.isEmpty(regionConfig)) return null;

        JsonMapper jm = new JsonMapper();
        return jm.fromJson(regionConfig, RegionConfig.class);
    }
}
