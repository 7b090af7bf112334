/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * Performs a request on the calling thread through the served Volley's BasicNetwork.
 */
package com.android.volleyex.toolbox;

import com.android.volleyex.Network;
import com.android.volleyex.NetworkResponse;
import com.android.volleyex.Request;
import com.android.volleyex.ServedRequest;
import com.android.volleyex.VolleyError;

public class BasicNetwork implements Network {

    private final com.android.volley.toolbox.BasicNetwork network;

    public BasicNetwork(HurlStack stack) {
        network = new com.android.volley.toolbox.BasicNetwork(stack.stack);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        try {
            return ServedRequest.toVolleyex(network.performRequest(new ServedRequest<>(request)));
        } catch (com.android.volley.VolleyError error) {
            throw ServedRequest.toVolleyex(error);
        }
    }
}
