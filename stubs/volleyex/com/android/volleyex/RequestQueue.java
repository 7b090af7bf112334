/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * A served Volley queue without cache: requests run on its worker threads through the given
 * Network, and results are delivered on the main looper.
 */
package com.android.volleyex;

import com.android.volley.toolbox.NoCache;

import java.util.Collections;

public class RequestQueue {

    private final com.android.volley.RequestQueue queue;

    public RequestQueue(final Network network) {
        queue = new com.android.volley.RequestQueue(new NoCache(), new com.android.volley.Network() {
            @Override
            public com.android.volley.NetworkResponse performRequest(com.android.volley.Request<?> request)
                    throws com.android.volley.VolleyError {
                try {
                    NetworkResponse response = network.performRequest(((ServedRequest<?>) request).request);
                    return new com.android.volley.NetworkResponse(response.statusCode, response.data,
                            Collections.<String, String>emptyMap(), false);
                } catch (VolleyError error) {
                    throw new ServedRequest.CarriedError(error);
                }
            }
        });
        queue.start();
    }

    public <T> Request<T> add(Request<T> request) {
        queue.add(new ServedRequest<>(request));
        return request;
    }
}
