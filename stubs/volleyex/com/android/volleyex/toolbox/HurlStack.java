/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * HttpURLConnection transport: the served Volley's HurlStack.
 */
package com.android.volleyex.toolbox;

public class HurlStack {

    final com.android.volley.toolbox.HurlStack stack = new com.android.volley.toolbox.HurlStack();
}
