// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): only the members the app calls.
// A signed-in account, with the profile the login screen returned for it.
package com.facebook;

import android.os.Bundle;

public class AccessToken {

    private final String userId;
    private final Bundle profile;

    /**
     * Keeps no token string, unlike the SDK's AccessToken, whose getToken() returns one.
     */
    public AccessToken(String userId, Bundle profile) {
        this.userId = userId;
        this.profile = profile == null ? new Bundle() : profile;
    }

    String getUserId() {
        return userId;
    }

    Bundle getProfile() {
        return profile;
    }
}
