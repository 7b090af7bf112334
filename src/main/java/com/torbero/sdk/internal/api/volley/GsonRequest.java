/*
 * Sends one Volley request to the payments server and turns its answer into an object of type T
 * with the given Gson. The two public constructors differ only in the body they take: a params
 * map, which Volley form-encodes, or a ready JSON string. Each sets the other body to null and
 * goes through the private constructor, which also sets the retry policy. While sending, Volley
 * asks getHeaders, getBodyContentType and getBody; it then parses the bytes in
 * parseNetworkResponse and hands the result to deliverResponse.
 */
package com.torbero.sdk.internal.api.volley;

import com.android.volleyex.DefaultRetryPolicy;
import com.android.volleyex.NetworkResponse;
import com.android.volleyex.ParseError;
import com.android.volleyex.Request;
import com.android.volleyex.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.torbero.sdk.internal.api.ACBaseAPI;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request to the payments server whose answer is read with Gson into clazz. The body is either
 * the params, form-encoded, or a JSON string; its content type is the one in the given headers.
 */
public class GsonRequest<T> extends Request<T> {

    private static final String CONTENT_TYPE = "Content-Type";

    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final String jsonBody;
    private final Response.Listener<T> listener;
    private final Gson gson;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener, Gson gson) {
        this(method, url, clazz, headers, params, null, listener, errorListener, gson);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String jsonBody,
                       Response.Listener<T> listener, Response.ErrorListener errorListener, Gson gson) {
        this(method, url, clazz, headers, null, jsonBody, listener, errorListener, gson);
    }

    private GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params,
                        String jsonBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Gson gson) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.params = params;
        this.jsonBody = jsonBody;
        this.listener = listener;
        this.gson = gson;
        // Every request uses ACBaseAPI's timeout and retry count.
        setRetryPolicy(new DefaultRetryPolicy(ACBaseAPI.API_TIMEOUT_MS, ACBaseAPI.MAX_RETRY_COUNT, 1f));
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the caller's map as is; headers must not be null, because getBodyContentType
        // reads from it.
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getBodyContentType() {
        // Takes Content-Type from the headers so the declared type matches the body the caller
        // built, for example application/json for a JSON string; without that key, Volley's
        // default form-encoded type applies.
        String contentType = headers.get(CONTENT_TYPE);
        return contentType != null ? contentType : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        // A JSON string wins over params; when jsonBody is null, super.getBody form-encodes the
        // params map instead.
        return jsonBody != null ? jsonBody.getBytes(StandardCharsets.UTF_8) : super.getBody();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the raw bytes as UTF-8, whatever charset the response headers name, then
            // maps the JSON into clazz.
            return Response.success(gson.fromJson(new String(response.data, StandardCharsets.UTF_8), clazz));
        } catch (JsonParseException e) {
            // Malformed JSON becomes a ParseError, which goes to the error listener instead of
            // being thrown.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener may be null, in which case a successful answer is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
