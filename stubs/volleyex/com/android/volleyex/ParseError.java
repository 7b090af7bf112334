/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * The server's answer could not be read.
 */
package com.android.volleyex;

public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
