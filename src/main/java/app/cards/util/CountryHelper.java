/*
 * Picks a country code from the R.array.CountryCodes table by trying the SIM country, then the
 * device locale's country, then the region code saved in AppPreferences. It returns the first of
 * these that matches a table entry, or an empty string when none does. getDefaultCountryCode sets
 * that order, findCountryCode does each table lookup, and the two reader methods supply the raw
 * ISO strings.
 */
package app.cards.util;

import android.content.Context;
import android.rpl.skillswallet.global.AppPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

import rpl.vircarda.R;

public class CountryHelper {

    /**
     * Get the default country code based on system properties (e.g. locale, sim card etc.)
     * @param context the Android activity's current context
     * @return the default country code
     */
    public static String getDefaultCountryCode(Context context) {
        String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
        String countryString = null;

        try {
            // A failure reading the SIM is only logged. countryString stays null, the lookup below
            // returns null, and the locale is tried next.
            countryString = getSimCountry(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String simCountryCode = findCountryCode(countryString, countryCodes);

        if (!TextUtils.isEmpty(simCountryCode)) {
            return simCountryCode;
        }

        try {
            countryString = getLocaleCountry(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String localeCountryCode = findCountryCode(countryString, countryCodes);

        if (!TextUtils.isEmpty(localeCountryCode)) {
            return localeCountryCode;
        }

        // This is the last source before giving up; unlike the first two, this read has no try
        // around it.
        String dynamicRegionCode = findCountryCode(AppPreferences.getRegionCode(), countryCodes);

        if (!TextUtils.isEmpty(dynamicRegionCode)) {
            return dynamicRegionCode;
        }

        return "";
    }

    public static String findCountryCode(String countryCode, String[] countryCodes) {
        if (TextUtils.isEmpty(countryCode))
            return null;

        for (int i = 0; i < countryCodes.length; i++) {
            String[] country = countryCodes[i].split(",");
            // Each entry must hold at least two comma-separated fields. The second field is
            // trimmed and compared with the upper-cased input, and the first is returned, so an
            // entry "A,GB" with input "gb" yields "A".
            if (country[1].trim().equals(countryCode.toUpperCase().trim())) {
                //Found correct country code
                return country[0];
            }
        }
        return null;
    }

    public static String getLocaleCountry(Context context){
        Locale locale;
        String country;
        locale=context.getResources().getConfiguration().locale;
        country=locale.getCountry();

        return country;
    }

    public static String getSimCountry(Context context) {

        TelephonyManager telephonyManager =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if(telephonyManager == null)
            return "";

        String simCountry = telephonyManager.getSimCountryIso();

        return simCountry;
    }

}
