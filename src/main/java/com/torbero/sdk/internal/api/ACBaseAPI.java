/*
 * Base for the SDK's HTTP clients. It builds the API root from the build-config scheme and host
 * plus the api/v1 path, builds header maps for JSON, URL-encoded, multipart and plain fetch
 * requests, and turns Volley failures into APIError objects. Each header builder sets the content
 * type and User-Agent, then hands the map to the subclass's addHeaders so credentials go in last.
 * Subclasses queue requests on the shared RequestQueue and use the shared Gson for both bodies and
 * error parsing.
 */
package com.torbero.sdk.internal.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.torbero.sdk.ACBuildConfig;
import com.torbero.sdk.internal.utils.Logger;
import com.android.volleyex.NoConnectionError;
import com.android.volleyex.RequestQueue;
import com.android.volleyex.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class ACBaseAPI {

    public static final int API_TIMEOUT_MS = 30 * 1000;
    public static final int MAX_RETRY_COUNT = 0;

    static final String CONTENT_TYPE = "Content-Type";
    static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    /**
     * Under the multipart/form-data standard, the part delimiters in the body have to match the
     * boundary named here.
     */
    static final String CONTENT_TYPE_MULTIPART = "multipart/form-data; boundary=---E19zNvXGzXaLvS5C";
    static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded; charset=UTF-8";
    static final String USER_AGENT = "User-Agent";
    static final String X_ACCESS_TOKEN = "X-AccessToken";
    static final String X_API_KEY = "X-ApiKey";

    static final String API_VERSION = "api/v1";
    static final String API_LOGIN = "login";
	static final String API_AUTHENTICATION = "authentication";
    static final String API_PAYMENTS = "payments";
    static final String API_REFUND = "refund";
    static final String API_CAPTURE = "capture";
    static final String API_REGISTERS = "registers";
    static final String API_USERS_ME = "users/me";
    static final String API_OUTLETS = "outlets";
    static final String API_DEBUG_LOGS = "debug/logs";
    static final String API_SIGNATURE = "signature";
	
	static final String API_WIRECARD = "wirecard";
	static final String API_TRANSACTION = "transaction";

    static final String KEY_EMAIL = "email";
    static final String KEY_PASSWORD = "password";

    static final String KEY_AMOUNT = "amount";
    static final String KEY_REASON = "reason";
    static final String KEY_PREFERRED_METHOD = "preferred_method";

    /**
     * This is set before the constructor body runs. That works because getBaseUri reads only
     * static build-config constants and no instance fields.
     */
    Uri baseUri = getBaseUri();

    RequestQueue reqQueue;
    String userAgent;
    protected Gson gson;

    public ACBaseAPI(RequestQueue reqQueue, Context context, Gson gson) {
        this.reqQueue = reqQueue;
        userAgent = buildUserAgentString(context);
        this.gson = gson;
    }

    /**
     * Each header builder calls this last, so any entry it adds replaces a same-named default.
     */
    abstract protected void addHeaders(Map<String, String> headers);

    private String buildUserAgentString(Context context) {
        // Fallback used when the package lookup fails, so the agent string still has a version
        // part.
        String versionName = "0";

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For example version 2.1.0 on Android 9 gives "TorbeRo/2.1.0 Android/9".
        String userAgent = "TorbeRo" + "/" + versionName + " Android/" + Build.VERSION.RELEASE;

        return userAgent;
    }

    private Uri getBaseUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ACBuildConfig.SERVER_SCHEME)
                .encodedAuthority(ACBuildConfig.SERVER_AUTHORITY)
                .appendEncodedPath(API_VERSION);
        return builder.build();
    }

    /**
     * Sets no Content-Type; the shown callers use it for GET requests that have no body.
     */
    protected Map<String, String> getDefaultFetchHeadersWithAuth() {
        Map<String, String> headers = new HashMap<>();
        headers.put(USER_AGENT, userAgent);
        addHeaders(headers);
        return headers;
    }

    protected Map<String, String> getDefaultMultipartHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, CONTENT_TYPE_MULTIPART);
        headers.put(USER_AGENT, userAgent);
        addHeaders(headers);
        return headers;
    }

    /**
     * Starts from the JSON defaults, then replaces the JSON content type with the URL-encoded one.
     */
    protected Map<String, String> getDefaultURLParamsHeaders() {
        Map<String, String> headers = getDefaultJSONRequestHeaders();
        headers.put(CONTENT_TYPE, CONTENT_TYPE_URLENCODED);
        headers.put(USER_AGENT, userAgent);
        addHeaders(headers);
        return headers;
    }

    protected Map<String, String> getDefaultJSONRequestHeaders() {
        return getDefaultJSONRequestHeaders(new HashMap<String, String>());
    }

    /**
     * Writes into the caller's map and returns that same map, replacing any existing entries with
     * the same keys.
     */
    protected Map<String, String> getDefaultJSONRequestHeaders(Map<String, String> headers) {
        headers.put(CONTENT_TYPE, CONTENT_TYPE_JSON);
        headers.put(USER_AGENT, userAgent);
        addHeaders(headers);
        return headers;
    }

    /**
     * Always returns an APIError. The message starts as the Volley error text, and the HTTP status
     * is appended when there is a response (a 404 adds " 404"). A lost connection is tagged
     * NO_CONNECTION. Any other error with a body goes to parseACResponse. A Throwable that is not
     * a VolleyError gives an empty APIError.
     */
    protected APIError parseVolleyError(Throwable t) {
        APIError err = new APIError();
        if (t instanceof VolleyError) {
            VolleyError error = (VolleyError) t;
            Logger.e(error.toString());
            String message = error.toString();
            if (error.networkResponse != null) {
                message += " " + error.networkResponse.statusCode;
            }
            err.setMessage(message);
            if (error instanceof NoConnectionError) {
                err.setError(APIError.Error.NO_CONNECTION);
            } else if (error.networkResponse != null && error.networkResponse.data != null) {
                parseACResponse(error, err, gson);
            }
        }
        return err;
    }

    /**
     * Decodes the error body as UTF-8 JSON into a BaseResponse. If that succeeds, the error is
     * tagged HTTP_ERROR with the status code, and the server's status message replaces the Volley
     * text. If the JSON is malformed, the parse exception is logged before the tag is set, so the
     * type and message stay as they were. An empty body makes Gson return null, which skips only
     * the message override.
     */
    static void parseACResponse(VolleyError error, APIError err, Gson gson) {
        try {
            String json = new String(error.networkResponse.data, "UTF-8");
            Logger.e(json);
            BaseResponse baseResponse = gson.fromJson(json, BaseResponse.class);
            err.setError(APIError.Error.HTTP_ERROR);
            err.setHttpStatus(error.networkResponse.statusCode);
            if (baseResponse != null){
                err.setMessage(baseResponse.getStatus().getMessage());
            }
        } catch (UnsupportedEncodingException e) {
        } catch (JsonSyntaxException e) {
            Logger.e(e.getMessage());
        }
    }

}
