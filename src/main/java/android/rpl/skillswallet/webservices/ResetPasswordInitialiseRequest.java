/*
 * Starts a password reset for an email address. The constructor adds a newly generated session ID
 * and takes applicationID from AppPreferences.databaseKey.
 */
package android.rpl.skillswallet.webservices;

import app.cards.util.IdGenerator;

import android.rpl.skillswallet.global.AppPreferences;

public class ResetPasswordInitialiseRequest {

    public ResetPasswordInitialiseRequest(String emailAddress) {
        this.emailAddress = emailAddress;
        // A new session ID per instance; the later send-PIN and reset requests also take a session
        // ID.
        this.sessionID = IdGenerator.generateSessionId();
        this.applicationID = AppPreferences.databaseKey;
    }

    public String emailAddress;
    public String sessionID;
    public String applicationID;
}
