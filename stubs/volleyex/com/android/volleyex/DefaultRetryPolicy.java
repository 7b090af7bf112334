/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * Timeout and retry count of a request, applied by the served Volley.
 */
package com.android.volleyex;

public class DefaultRetryPolicy extends com.android.volley.DefaultRetryPolicy {

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
