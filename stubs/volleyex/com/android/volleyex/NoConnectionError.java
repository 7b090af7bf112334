/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * The server could not be reached.
 */
package com.android.volleyex;

public class NoConnectionError extends VolleyError {

    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
