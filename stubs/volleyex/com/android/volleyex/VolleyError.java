/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * A failed request; networkResponse is set when the server answered.
 */
package com.android.volleyex;

public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse networkResponse, Throwable cause) {
        super(cause);
        this.networkResponse = networkResponse;
    }

    public VolleyError(Throwable cause) {
        this(null, cause);
    }
}
