/*
 * Stand-in for Raygun4Android's user record (com.raygun:raygun4android), which is not served here.
 * Holds the called members only; RaygunClient's stand-in logs the identifier with each report.
 */
package com.raygun.raygun4android.messages.shared;

public class RaygunUserInfo {
    private String identifier;
    private String email;
    private String fullName;

    public RaygunUserInfo() {
    }

    public RaygunUserInfo(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
