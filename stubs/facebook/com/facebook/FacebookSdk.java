// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): only the members the app calls.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /** This stand-in keeps no settings and talks to no server, so there is nothing to set up. */
    public static void sdkInitialize(Context context) {
    }
}
