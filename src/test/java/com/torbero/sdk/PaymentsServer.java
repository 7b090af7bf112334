package com.torbero.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.android.volleyex.Network;
import com.android.volleyex.NetworkResponse;
import com.android.volleyex.Request;
import com.android.volleyex.RequestQueue;
import com.android.volleyex.VolleyError;
import com.android.volleyex.toolbox.Volley;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Answers the SDK's requests as the payments server would, from what they carry and an in-memory
 * store of payments. Queues that the SDK builds with Volley.newRequestQueue reach it through
 * {@link ShadowVolley}.
 */
public class PaymentsServer implements Network {

    /** The signed-in user, with the merchant it signs in for. */
    public static final String USER = "{\"id\":\"sdk-user-1\",\"merchant\":{\"id\":\"merchant-1\",\"country\":\"DE\","
            + "\"currency\":{\"code\":\"EUR\",\"number\":978},\"onlineRegisterId\":\"register-online\","
            + "\"paymentTypes\":[{\"id\":\"type-cash\",\"code\":\"cash\"},{\"id\":\"type-card\",\"code\":\"card\"}],"
            + "\"acquirers\":[{\"acquirerType\":\"WIRECARD\",\"terminalNameComponents\":[\"spm2\"]},"
            + "{\"acquirerType\":\"TORBERO\",\"username\":\"gateway-user\",\"password\":\"gateway-secret\","
            + "\"terminalNameComponents\":[\"miura\"]}]}}";

    public static PaymentsServer current = new PaymentsServer();

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, JsonObject> payments = Collections.synchronizedMap(new HashMap<String, JsonObject>());
    public volatile String password = "secret";
    public volatile JsonObject user = JsonParser.parseString(USER).getAsJsonObject();
    /** Status of a created payment, and of the payment answered for a refund or a capture. */
    public volatile String createdStatus = "processing";
    public volatile String operationStatus = "approved";
    public volatile boolean refuseCreation;
    public volatile String lastBody;
    public volatile Map<String, String> lastHeaders;

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        String path = Uri.parse(request.getUrl()).getPath().replaceFirst("^/api/v1/", "");
        String body = request.getBody() == null ? "" : new String(request.getBody(), StandardCharsets.UTF_8);
        requests.add((request.getMethod() == Request.Method.POST ? "POST " : "GET ") + path);
        lastBody = body;
        lastHeaders = request.getHeaders();
        String[] parts = path.split("/");
        if (path.equals("authentication/login")) {
            if (!body.contains("password=" + password)) {
                throw error(401, "Wrong email or password");
            }
            JsonObject login = new JsonObject();
            login.addProperty("accessToken", "token-" + requests.size());
            return answer("login", login);
        }
        if (path.equals("users/me")) {
            return answer("user", user);
        }
        if (path.equals("payments")) {
            if (refuseCreation) {
                throw error(422, "Payment type not allowed");
            }
            JsonObject payment = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("payment");
            return answer("payment", store(payment, createdStatus));
        }
        JsonObject original = payments.get(parts[1]);
        if (parts.length == 2) {
            return answer("payment", original);
        }
        // A refund or a capture is a payment of its own, for the amount asked or the whole original.
        JsonObject operation = new JsonObject();
        String amount = Uri.parse("?" + body).getQueryParameter("amount");
        operation.addProperty("amount", amount != null ? amount : original.get("amount").getAsString());
        operation.addProperty("transactionType", parts[2]);
        return answer("payment", store(operation, operationStatus));
    }

    private JsonObject store(JsonObject payment, String status) {
        payment.addProperty("id", "pay-" + (payments.size() + 1));
        payment.addProperty("status", status);
        payments.put(payment.get("id").getAsString(), payment);
        return payment;
    }

    private static NetworkResponse answer(String key, JsonObject value) {
        JsonObject body = new JsonObject();
        body.add(key, value);
        return new NetworkResponse(200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static VolleyError error(int statusCode, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("status", status);
        return new VolleyError(new NetworkResponse(statusCode, body.toString().getBytes(StandardCharsets.UTF_8)), null);
    }

    /** Runs the main looper, moving its clock on, until done holds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Implements(Volley.class)
    public static class ShadowVolley {
        @Implementation
        protected static RequestQueue newRequestQueue(Context context, boolean unused) {
            return new RequestQueue(current);
        }
    }
}
