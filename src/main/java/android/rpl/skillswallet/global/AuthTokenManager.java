/*
 * Holds the access and refresh tokens in static fields, with a time-limited lock so that only one
 * caller at a time refreshes them.
 */
package android.rpl.skillswallet.global;

import app.storage.facade.CardUpdater;

import android.rpl.skillswallet.webservices.auth.GetTokenResponse;
import android.util.Log;

public class AuthTokenManager {

    private static String tokenType;
    public static String accessToken;
    public static String refreshToken;
    private static long expiresIn;
    private static long issuedAt;

    private static long lockTime;

    /**
     * Grants the lock when it is unlocked, when the clock has gone backwards, or when the last
     * grant is over 30 s old. For example, if it was locked at 100000 ms, a request at 120000 ms
     * is denied and one at 131000 ms is granted.
     */
    public static synchronized boolean tryAcquireRefreshLock() {
        //Prevent multiple calls to the server to refresh the token
        long deltaTime = (System.currentTimeMillis() - lockTime);
        if ((lockTime == 0) || ((deltaTime < 0) || (deltaTime > 30*1000))) {
            lockTime = System.currentTimeMillis();
            return true; //Approved
        } else {
            Log.d("TOK", "Token lock request denied");
            return false;
        }
    }

    public static String getAuthorizationHeader() {
        return "Bearer " + accessToken;
    }

    public static boolean isAccessTokenValid() {
        if(accessToken == null) return false;

        // Both sides are in seconds: with issuedAt 1000 and expiresIn 3600, the token is valid up
        // to a current time of 4599. A missing expires_in gives 0, so the token is never valid.
        return (((System.currentTimeMillis() / 1000) - issuedAt) < expiresIn);
    }

    public static boolean hasRefreshToken() {
        return refreshToken != null;
    }

    public static void storeTokens(GetTokenResponse tokenResponse) {
        //Callers should hold the refresh lock.
        Log.d("TOK", "Token refreshed");
        accessToken = tokenResponse.access_token;
        expiresIn = (tokenResponse.expires_in == null) ? 0 : Long.parseLong(tokenResponse.expires_in);
        refreshToken = tokenResponse.refresh_token;
        tokenType = tokenResponse.token_type;
        issuedAt = System.currentTimeMillis() / 1000; //Seconds

        //When we receive a new token - record it in the local database
        CardUpdater.RplAccountDb.setAccountToken(tokenResponse.refresh_token);
    }

    public static synchronized void releaseRefreshLock() {
        Log.d("TOK", "Token lock released");
        lockTime = 0;
    }
}
