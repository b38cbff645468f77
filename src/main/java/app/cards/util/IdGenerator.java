package app.cards.util;

import android.rpl.skillswallet.global.AppPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Makes ids and random keys, and tells whether this device holds an account.
 */
public class IdGenerator {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String newId() {
        return UUID.randomUUID().toString();
    }

    /**
     * ASCII letters and digits only, so the string's UTF-8 bytes number exactly length (the card
     * data IV uses 16).
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    public static String generateSessionId() {
        return newId();
    }

    /**
     * True when this device holds an account: the application id read from the account row at
     * start-up, or set by registration and login, and cleared when the account is deleted.
     */
    public static boolean isDeviceRegistered() {
        return !TextUtils.isEmpty(AppPreferences.databaseKey);
    }

    public static boolean isLoggedIn() {
        return isDeviceRegistered();
    }

    public static boolean isReady() {
        return isDeviceRegistered();
    }

    public static boolean isUserLoggedIn() {
        return isDeviceRegistered();
    }
}
