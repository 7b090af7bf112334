// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): only the members the app calls.
// The token of a signed-in account, with the profile the login screen returned for it.
package com.facebook;

import android.os.Bundle;

public class AccessToken {

    private final String token;
    private final String userId;
    private final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile == null ? new Bundle() : profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    Bundle getProfile() {
        return profile;
    }
}
