/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * The server's raw answer.
 */
package com.android.volleyex;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
