/*
 * Builds the body for a GetAppConfig call, filling most fields from app-wide state as it is
 * constructed: software and OS versions, the stored date of the scheme info preference, and the
 * current UTC time.
 */
package android.rpl.skillswallet.webservices;

import app.cards.util.AppInfo;
import app.cards.util.DateUtils2;

import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.PrefKey;

import java.util.Date;

/**
 * When calling GetAppConfig
 */
public class GetAppConfigRequest {

    public GetAppConfigRequest(String deviceToken) {
        // A null or empty token skips this assignment, so deviceToken stays null and a blank token
        // is never sent as an empty string.
        if (deviceToken != null && deviceToken.length() > 0) {
            this.deviceToken = deviceToken;
        }
        this.softwareVersion = AppInfo.getSoftwareVersion();
        this.osVersion = AppInfo.getOsVersion();
        this.schemeConfigLastUpdated = AppPreferences.getPrefDate(PrefKey.SchemeInfo);
        // Taken at construction, so the value is the time the request was built, not the time it
        // was sent.
        this.deviceTimeUTC = DateUtils2.getUtcNow();
    }

    /**
     * Null when no device token was supplied
     */
    public String deviceToken;

    public Date schemeConfigLastUpdated;
    public String softwareVersion;
    public String osVersion;
    public Date deviceTimeUTC;
}
