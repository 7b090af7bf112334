/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 */
package com.android.volleyex.toolbox;

import android.content.Context;

import com.android.volleyex.RequestQueue;

public class Volley {

    /**
     * A started queue on BasicNetwork(HurlStack). What the fork's boolean switches is not known
     * from its callers (they pass false); it is not used here.
     */
    public static RequestQueue newRequestQueue(Context context, boolean unused) {
        return new RequestQueue(new BasicNetwork(new HurlStack()));
    }
}
