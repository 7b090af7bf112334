/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * The server's raw answer.
 */
package com.android.volleyex;

import java.util.Map;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
