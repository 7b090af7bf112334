/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * Performs one request synchronously.
 */
package com.android.volleyex;

public interface Network {

    NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
