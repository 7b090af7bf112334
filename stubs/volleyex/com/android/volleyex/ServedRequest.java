/*
 * Stand-in for com.android.volleyex, the SDK's own fork of Volley (not served by any registry).
 * Hands one volleyex request to the served Volley and translates its answers and errors back.
 */
package com.android.volleyex;

import java.util.HashMap;
import java.util.Map;

public class ServedRequest<T> extends com.android.volley.Request<T> {

    final Request<T> request;

    public ServedRequest(Request<T> request) {
        super(request.getMethod(), request.getUrl(), null);
        this.request = request;
        setShouldCache(false);
        if (request.getRetryPolicy() != null) {
            setRetryPolicy(request.getRetryPolicy());
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Android's HTTP stack leaves out a header whose value is null; HttpURLConnection on a
        // desktop JVM would send it as a bare name instead.
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return request.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        return request.getBody();
    }

    @Override
    protected com.android.volley.Response<T> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        Response<T> parsed = request.parseNetworkResponse(toVolleyex(response));
        if (parsed.isSuccess()) {
            return com.android.volley.Response.success(parsed.result, null);
        }
        return com.android.volley.Response.error(new CarriedError(parsed.error));
    }

    @Override
    protected void deliverResponse(T response) {
        request.deliverResponse(response);
    }

    @Override
    public void deliverError(com.android.volley.VolleyError error) {
        request.deliverError(toVolleyex(error));
    }

    public static NetworkResponse toVolleyex(com.android.volley.NetworkResponse response) {
        return response == null ? null : new NetworkResponse(response.statusCode, response.data);
    }

    public static VolleyError toVolleyex(com.android.volley.VolleyError error) {
        if (error instanceof CarriedError) {
            return ((CarriedError) error).error;
        }
        if (error instanceof com.android.volley.NoConnectionError) {
            return new NoConnectionError(error);
        }
        return new VolleyError(toVolleyex(error.networkResponse), error);
    }

    /**
     * A volleyex error passing through the served Volley unchanged.
     */
    static class CarriedError extends com.android.volley.VolleyError {
        final VolleyError error;

        CarriedError(VolleyError error) {
            super(error);
            this.error = error;
        }
    }
}
