/*
 * Concrete client for the payment backend. It issues login, user, payment, refund, capture,
 * register, outlet, signature and debug-log calls against the base URI and reports each result
 * through an ApiResponseListener. Credentials live in two fields: the access token, stored by a
 * successful login or set directly, and an optional API key. addHeaders copies both into each
 * header map when a request is built. Most methods build a GsonRequest, pass the matching part of
 * the BaseResponse reply to onSuccess, send failures through parseVolleyError, and then queue the
 * request. The debug-log request is instead returned unqueued and has no listeners.
 */
package com.torbero.sdk.internal.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.internal.api.request.DebugLogRequest;
import com.torbero.sdk.internal.api.volley.GsonRequest;
import com.torbero.sdk.internal.api.volley.MultipartRequest;
import com.torbero.sdk.internal.model.Customer;
import com.torbero.sdk.internal.model.Outlet;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Register;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.Utils;
import com.android.volleyex.Request;
import com.android.volleyex.RequestQueue;
import com.android.volleyex.Response;
import com.android.volleyex.VolleyError;
import com.android.volleyex.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ACPrivateAPI extends ACBaseAPI implements DebugUploader {

    /**
     * addHeaders reads this for each request. Until login succeeds or setAccessToken is called,
     * the X-AccessToken entry holds null.
     */
    private String accessToken;
    /**
     * Sent as X-ApiKey only when it is non-empty.
     */
    private String apiKey;

	/**
	 * Builds a new request queue and a Gson that has the SDK's date adapters and its
	 * BigDecimal-as-string adapters, so money values in bodies and replies go through those
	 * adapters.
	 */
	public static ACPrivateAPI create(Context context) {
		RequestQueue reqQueue = Volley.newRequestQueue(context, false);

		GsonBuilder builder = new GsonBuilder();
		Utils.registerGsonDateTypeAdapters(builder);
		Utils.registerGsonBigDecimalAsStringAdapters(builder);
		Gson gson = builder.create();

		return new ACPrivateAPI(context, reqQueue, gson);
	}

	public ACPrivateAPI(Context context, RequestQueue reqQueue, Gson gson) {
		super(reqQueue, context, gson);
	}

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Posts the email and password as form fields to authentication/login.
     */
    public void login(final String email, final String password, final ApiResponseListener<BaseResponse.SignIn> listener) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_EMAIL, email);
        params.put(KEY_PASSWORD, password);

        GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.POST,
                baseUri.buildUpon().appendEncodedPath(API_AUTHENTICATION).appendEncodedPath(API_LOGIN).build().toString(),
                BaseResponse.class,
                getLoginHeaders(),
                params,
                new Response.Listener<BaseResponse>() {

                    @Override
                    public void onResponse(BaseResponse response) {
                        // The token is stored before the listener runs, so any request the
                        // listener starts from its callback already carries it.
                        setAccessToken(response.getLogin().getAccessToken());
                        listener.onSuccess(response.getLogin());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(parseVolleyError(error));
                    }
                }, gson);

        reqQueue.add(req);
    }

    public void fetchCurrentUser(final ApiResponseListener<User> listener) {
        GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.GET,
                baseUri.buildUpon()
                        .appendEncodedPath(API_USERS_ME)
                        .build()
                        .toString(),
                BaseResponse.class,
                getDefaultJSONRequestHeaders(),
                new HashMap<String, String>(),
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        listener.onSuccess(response.getUser());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(parseVolleyError(error));
                    }
                }, gson);

        reqQueue.add(req);
    }

	/**
	 * Same as passing a null customer, which sends the plain PaymentRequest body.
	 */
	public Request createPayment(Payment payment, final ApiResponseListener<Payment> listener) {
        return this.createPayment(payment, null, listener);
	}

    public Request createPayment(Payment payment, Customer customer, final ApiResponseListener<Payment> listener) {
        // When sending a customer attached to the payment, we manually define the request

        String jsonPayload;
        // With a customer, the body is a JSON object with "payment" and "customer" keys,
        // serialised directly from a map. Without one, the payment is wrapped in PaymentRequest.
        if (customer != null) {
            Map<String, Object> body = new HashMap<>();
            body.put("payment", payment);
            body.put("customer", customer);

            jsonPayload = gson.toJson(body);
        } else {
            jsonPayload = gson.toJson(new PaymentRequest(payment));
        }

        GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.POST,
                baseUri.buildUpon()
                        .appendEncodedPath(API_PAYMENTS)
                        .build()
                        .toString(),
                BaseResponse.class,
                getDefaultJSONRequestHeaders(),
                jsonPayload,
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        listener.onSuccess(response.getPayment());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(parseVolleyError(error));
                    }
                }, gson);

        reqQueue.add(req);
        // The request is returned after it is queued, so the caller keeps a handle on it.
        return req;
    }

	/**
	 * appendEncodedPath puts paymentId into the path exactly as given, so it must already be
	 * URL-safe; for the id abc, the URL ends in payments/abc.
	 */
	public void fetchPayment(String paymentId, final ApiResponseListener<Payment> listener) {
		GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.GET,
				baseUri.buildUpon()
				.appendEncodedPath(API_PAYMENTS)
				.appendEncodedPath(paymentId)
				.build()
				.toString(),
				BaseResponse.class,
				getDefaultJSONRequestHeaders(),
                new HashMap<String, String>(),
				new Response.Listener<BaseResponse>() {
					@Override
					public void onResponse(BaseResponse response) {
						listener.onSuccess(response.getPayment());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onFailure(parseVolleyError(error));
					}
				}, gson);

		reqQueue.add(req);
	}

    /**
     * Maps the enum to its wire value. Null or any other constant gives null, which callers treat
     * as "leave preferred_method out".
     */
    private String getMethodString(ProcessingMethod method) {
        if (method == null) {
            return null;
        }

        switch (method) {
            case CARD_PRESENT:
                return "card_present";
            case CARD_NOT_PRESENT:
                return "card_not_present";
            default:
                return null;
        }
    }

	/**
	 * Sends a form POST to payments/{id}/refund in which every field is optional. reason is sent
	 * only if Utils.isValidString accepts it, amount only if it is non-null, and preferred_method
	 * only if the method maps to a string. For example, an amount of 5.00 with CARD_PRESENT and no
	 * reason sends amount=5.00 and preferred_method=card_present.
	 */
	public Request refundPayment(String paymentId, BigDecimal amount, ProcessingMethod method, String reason, final ApiResponseListener<Payment> listener) {
		Map<String, String> params = new HashMap<>();
		if (Utils.isValidString(reason)) {
			params.put(KEY_REASON, reason);
		}

		if (amount != null) {
			params.put(KEY_AMOUNT, amount.toString());
		}

        String methodStr = getMethodString(method);
        if (methodStr != null) {
            params.put(KEY_PREFERRED_METHOD, methodStr);
        }

		GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.POST,
				baseUri.buildUpon()
				.appendEncodedPath(API_PAYMENTS)
				.appendEncodedPath(paymentId)
				.appendEncodedPath(API_REFUND)
				.build()
				.toString(),
				BaseResponse.class,
				getDefaultURLParamsHeaders(),
				params,
				new Response.Listener<BaseResponse>() {
					@Override
					public void onResponse(BaseResponse response) {
						listener.onSuccess(response.getPayment());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onFailure(parseVolleyError(error));
					}
				}, gson);

		reqQueue.add(req);
        return req;
	}

    /**
     * Unlike refund, amount is required here. toString is called on it unconditionally, so a null
     * amount throws before anything is queued.
     */
    public Request capturePayment(String paymentId, BigDecimal amount, ProcessingMethod method, final ApiResponseListener<Payment> listener) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_AMOUNT, amount.toString());

        String methodStr = getMethodString(method);
        if (methodStr != null) {
            params.put(KEY_PREFERRED_METHOD, methodStr);
        }

        GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.POST,
                baseUri.buildUpon()
                        .appendEncodedPath(API_PAYMENTS)
                        .appendEncodedPath(paymentId)
                        .appendEncodedPath(API_CAPTURE)
                        .build()
                        .toString(),
                BaseResponse.class,
                getDefaultURLParamsHeaders(),
                params,
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        listener.onSuccess(response.getPayment());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(parseVolleyError(error));
                    }
                }, gson);

        reqQueue.add(req);
        return req;
    }

    public void fetchRegisters(String outletId, final ApiResponseListener<List<Register>> listener) {
        Uri uri;
        // A null outletId lists registers at the top-level registers path. Otherwise the call is
        // scoped to outlets/{outletId}/registers.
        if (outletId == null) {
            uri = baseUri.buildUpon()
                    .appendEncodedPath(API_REGISTERS)
                    .build();
        } else {
            uri = baseUri.buildUpon()
                    .appendEncodedPath(API_OUTLETS)
                    .appendEncodedPath(outletId)
                    .appendEncodedPath(API_REGISTERS)
                    .build();
        }

        GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.GET,
                uri.toString(),
                BaseResponse.class,
                getDefaultFetchHeadersWithAuth(),
                new HashMap<String, String>(),
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        listener.onSuccess(response.getRegisters());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(parseVolleyError(error));
            }
        }, gson);

        reqQueue.add(req);
    }

    public void fetchOutlets(final ApiResponseListener<List<Outlet>> listener) {
        GsonRequest<BaseResponse> req = new GsonRequest<>(Request.Method.GET,
                baseUri.buildUpon()
                        .appendEncodedPath(API_OUTLETS)
                        .build()
                        .toString(),
                BaseResponse.class,
                getDefaultFetchHeadersWithAuth(),
                new HashMap<String, String>(),
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        listener.onSuccess(response.getOutlets());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(parseVolleyError(error));
            }
        }, gson);

        reqQueue.add(req);
    }

	/**
	 * Builds the request but neither queues it nor attaches listeners, so sending it and handling
	 * the result are up to the caller. Empty ids are turned into null instead of being kept as
	 * empty strings. createdAt is converted with Utils.parseAPIDateString before the payload is
	 * serialised.
	 */
	@Override
	public Request<BaseResponse> createDebugLogRequest(String paymentId, String orderId, String applicationLog, String terminalLog, String printLog, String paymentType, String createdAt) {
        DebugLogRequest.DebugLog debugLog = new DebugLogRequest.DebugLog();
        debugLog.paymentId = TextUtils.isEmpty(paymentId) ? null : paymentId;
        debugLog.orderId = TextUtils.isEmpty(orderId) ? null : orderId;
		debugLog.applicationLog = applicationLog;
		debugLog.terminalLog = terminalLog;
        debugLog.printLog = printLog;
        debugLog.paymentType = paymentType;
        debugLog.createdAt = Utils.parseAPIDateString(createdAt);
        DebugLogRequest debugLogRequest = new DebugLogRequest(debugLog);
        String jsonPayload = gson.toJson(debugLogRequest);
		return new GsonRequest<>(Request.Method.POST,
                baseUri.buildUpon().appendEncodedPath(API_DEBUG_LOGS).build().toString(),
                BaseResponse.class,
                getDefaultJSONRequestHeaders(),
                jsonPayload,
                null,
                null,
                gson);
	}

    /**
     * Uploads the raw signature bytes as a multipart POST to payments/{id}/signature and reports
     * the updated payment from the reply.
     */
    public void sendSignatureForPayment(String paymentId, byte[] content, final ApiResponseListener<Payment> listener) {
        String url = baseUri.buildUpon()
                .appendEncodedPath(API_PAYMENTS)
                .appendEncodedPath(paymentId)
                .appendEncodedPath(API_SIGNATURE)
                .build()
                .toString();
        MultipartRequest<BaseResponse> request = new MultipartRequest<>(url, content, BaseResponse.class, getDefaultMultipartHeaders(), new Response.Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(parseVolleyError(error));
            }
        }, gson);
        reqQueue.add(request);
    }

	/**
	 * Static and independent of any instance. It uses a fixed https host instead of the
	 * build-config server and produces that host's api/v1/wirecard/transaction/{transactionId}
	 * URL.
	 */
	public static String getWirecardCallbackURL(String transactionId) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https")
				.encodedAuthority("static-ip.paysdk.example")
				.appendEncodedPath(API_VERSION);
		Uri baseUri = builder.build();

        return baseUri.buildUpon()
				.appendEncodedPath(API_WIRECARD)
				.appendEncodedPath(API_TRANSACTION)
				.appendEncodedPath(transactionId).build().toString();
	}

    /**
     * Every header builder in ACBaseAPI calls this. The token entry is written even when it is
     * null, while the API key is skipped when it is null or empty.
     */
    @Override
    protected void addHeaders(Map<String, String> headers) {
        headers.put(X_ACCESS_TOKEN, accessToken);
        if (!TextUtils.isEmpty(apiKey)) {
            headers.put(X_API_KEY, apiKey);
        }
    }

    /**
     * Starts from the JSON defaults, which already hold the addHeaders entries, then switches
     * Content-Type to URL-encoded to match the form parameters that login posts.
     */
    protected Map<String, String> getLoginHeaders() {
        Map<String, String> headers = getDefaultJSONRequestHeaders();
        headers.put(CONTENT_TYPE, CONTENT_TYPE_URLENCODED);
        headers.put(USER_AGENT, userAgent);
        return headers;
    }
}
