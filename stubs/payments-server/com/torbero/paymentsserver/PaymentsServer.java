/*
 * Stand-in for the card-payment SDK's payments server (an outside server that can't be had): a
 * plain HTTP server on loopback that answers each call of ACPrivateAPI and SyncAdapter from the
 * request and an in-memory store of accounts, payments, signatures and logs, in the bodies and the
 * error form ({"status":{"message":...}} with the HTTP status) that the SDK parses. Each payment
 * carries its refundable and capturable amounts, worked out from its type and status. Its public
 * hooks play the parties the app cannot reach: the payments provider opening an account, and the
 * hosted checkout page completing a vault payment; two more set what the provider decides, for
 * tests only.
 */
package com.torbero.paymentsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PaymentsServer {

    private static final String API = "/api/v1/";

    static class Account {
        String email, password;
        JsonObject user;
    }

    /** An answer other than 200: its status and the message the SDK shows. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private int lastId = 0;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private final Map<String, String> paymentMerchants = new HashMap<>();
    private final Map<String, byte[]> signatures = new HashMap<>();
    private final Map<String, JsonArray> outlets = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private String operationStatus = "approved";
    private String creationRefusal;

    private PaymentsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on loopback; port 0 takes any free port. */
    public static PaymentsServer start(int port) throws IOException {
        return new PaymentsServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        int status = 200;
        JsonObject answer;
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path.replaceFirst("^" + API, ""));
            try {
                if (!path.startsWith(API)) throw new Refusal(404, "Not found");
                String call = exchange.getRequestMethod() + " " + path.substring(API.length());
                if (call.equals("POST authentication/login")) {
                    answer = login(form(body));
                } else {
                    Account account = sessions.get(exchange.getRequestHeaders().getFirst("X-AccessToken"));
                    if (account == null) throw new Refusal(401, "Invalid access token");
                    answer = answer(account, call, body, exchange.getRequestHeaders().getFirst("Content-Type"));
                    if (call.equals("POST debug/logs")) status = 201;
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                answer = object("status", object("message", refusal.getMessage()));
            } catch (RuntimeException e) {
                status = 400;
                answer = object("status", object("message", "Malformed request"));
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject login(Map<String, String> p) throws Refusal {
        Account account = accounts.get(p.get("email"));
        if (account == null || !account.password.equals(p.get("password"))) {
            throw new Refusal(401, "Wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return object("login", object("accessToken", token));
    }

    private JsonObject answer(Account account, String call, byte[] body, String contentType) throws Refusal {
        String merchantId = account.user.getAsJsonObject("merchant").get("id").getAsString();
        String[] parts = call.split("/");
        switch (call) {
            case "GET users/me":
                return object("user", account.user);
            case "POST payments":
                return object("payment", createPayment(merchantId, JsonParser.parseString(text(body)).getAsJsonObject()));
            case "GET outlets":
                return object("outlets", outlets.get(merchantId));
            case "GET registers": {
                JsonArray registers = new JsonArray();
                for (JsonElement outlet : outlets.get(merchantId)) {
                    registers.addAll(outlet.getAsJsonObject().getAsJsonArray("registers"));
                }
                return object("registers", registers);
            }
            case "POST debug/logs": {
                JsonElement paymentId = JsonParser.parseString(text(body)).getAsJsonObject()
                        .getAsJsonObject("debugLog").get("paymentId");
                if (paymentId != null && !paymentId.isJsonNull()) payment(merchantId, paymentId.getAsString());
                logs.add(text(body));
                return new JsonObject();
            }
        }
        if (call.startsWith("GET outlets/") && parts.length == 3 && parts[2].equals("registers")) {
            for (JsonElement outlet : outlets.get(merchantId)) {
                if (outlet.getAsJsonObject().get("id").getAsString().equals(parts[1])) {
                    return object("registers", outlet.getAsJsonObject().getAsJsonArray("registers"));
                }
            }
            throw new Refusal(404, "Outlet not found");
        }
        if (!call.startsWith("GET payments/") && !call.startsWith("POST payments/")) throw new Refusal(404, "Not found");
        JsonObject payment = payment(merchantId, parts[1]);
        if (call.startsWith("GET ") && parts.length == 2) {
            return object("payment", payment);
        }
        if (call.startsWith("POST ") && parts.length == 3 && parts[2].equals("signature")) {
            signatures.put(parts[1], signatureImage(body, contentType));
            payment.add("signature", new JsonObject());
            return object("payment", payment);
        }
        if (call.startsWith("POST ") && parts.length == 3 && (parts[2].equals("refund") || parts[2].equals("capture"))) {
            // A refund or a capture is a payment of its own, for the amount asked or the whole original.
            Map<String, String> p = form(body);
            JsonObject operation = new JsonObject();
            operation.addProperty("amount", p.containsKey("amount") ? p.get("amount") : payment.get("amount").getAsString());
            operation.addProperty("transactionType", parts[2]);
            operation.addProperty("originalPaymentId", parts[1]);
            return object("payment", store(merchantId, operation, operationStatus));
        }
        throw new Refusal(404, "Not found");
    }

    private JsonObject createPayment(String merchantId, JsonObject request) throws Refusal {
        if (creationRefusal != null) throw new Refusal(422, creationRefusal);
        JsonObject payment = request.getAsJsonObject("payment");
        if (request.has("customer")) payment.add("customer", request.get("customer"));
        return store(merchantId, payment, "processing");
    }

    private JsonObject store(String merchantId, JsonObject payment, String status) {
        payment.addProperty("id", "pay-" + (payments.size() + 1));
        payment.addProperty("status", status);
        setOpenAmounts(payment);
        payments.put(payment.get("id").getAsString(), payment);
        paymentMerchants.put(payment.get("id").getAsString(), merchantId);
        return payment;
    }

    /**
     * What is left to refund and to capture, sent with each payment: refundable is the whole amount
     * of an approved purchase or capture, capturable that of an approved authorization, else "0".
     */
    private static void setOpenAmounts(JsonObject payment) {
        boolean approved = payment.get("status").getAsString().equals("approved");
        String type = payment.get("transactionType").getAsString();
        String amount = payment.get("amount").getAsString();
        boolean settled = approved && (type.equals("purchase") || type.equals("capture"));
        payment.addProperty("refundableAmount", settled ? amount : "0");
        payment.addProperty("capturableAmount", approved && type.equals("authorization") ? amount : "0");
    }

    private JsonObject payment(String merchantId, String id) throws Refusal {
        if (!merchantId.equals(paymentMerchants.get(id))) throw new Refusal(404, "Payment not found");
        return payments.get(id);
    }

    /** The file of the multipart form's "signature" part. */
    private static byte[] signatureImage(byte[] body, String contentType) throws Refusal {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"signature\"");
        if (part < 0) throw new Refusal(422, "Signature missing");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(body, start, end);
    }

    // HOOKS: what the payments provider and its hosted checkout page do

    /**
     * The provider opens an account: email and password sign in for a user of the merchant, given
     * as the merchant's JSON. A merchant seen for the first time gets an outlet with its online
     * register.
     */
    public synchronized void addAccount(String email, String password, String merchant) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.user = object("id", "user-" + (++lastId), "merchant", JsonParser.parseString(merchant));
        accounts.put(email, account);
        JsonObject merchantJSON = account.user.getAsJsonObject("merchant");
        String merchantId = merchantJSON.get("id").getAsString();
        if (!outlets.containsKey(merchantId)) {
            String outletId = merchantId + "-outlet";
            JsonArray registers = new JsonArray();
            registers.add(object("id", merchantJSON.get("onlineRegisterId").getAsString(), "name", "Online",
                    "outletId", outletId, "index", 1));
            JsonArray merchantOutlets = new JsonArray();
            merchantOutlets.add(object("id", outletId, "name", "Online", "registers", registers));
            outlets.put(merchantId, merchantOutlets);
        }
    }

    /**
     * The checkout page's success: the card is stored on the vault payment, which is approved and
     * posted to its paymentCallbackUrl. Returns the HTTP status the callback answered.
     */
    public int completeVaultPayment(String paymentId, String cardType, String digits) throws IOException {
        JsonObject payment;
        synchronized (this) {
            payment = payments.get(paymentId);
            payment.add("cardInfo", object("type", cardType.toLowerCase(), "typeName", cardType, "digits", digits));
            payment.addProperty("status", "approved");
            setOpenAmounts(payment);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(payment.get("paymentCallbackUrl").getAsString()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(object("payment", payment).toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    /** For tests: the status of each later refund or capture (a new server answers "approved"). */
    public synchronized void setOperationStatus(String status) {
        operationStatus = status;
    }

    /** For tests: each later payment creation is refused with this message. */
    public synchronized void refusePayments(String message) {
        creationRefusal = message;
    }

    /** Each call received, as "METHOD path" below api/v1. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The body of each debug log accepted. */
    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** The payment as stored, in JSON. */
    public synchronized String payment(String paymentId) {
        return payments.get(paymentId).toString();
    }

    public synchronized byte[] signature(String paymentId) {
        return signatures.get(paymentId);
    }

    // HELPERS

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        return body.toByteArray();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(byte[] body) throws Refusal {
        Map<String, String> params = new HashMap<>();
        try {
            for (String pair : text(body).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        } catch (IOException e) {
            throw new Refusal(400, "Malformed form");
        }
        return params;
    }

    private static JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof JsonElement) {
                object.add((String) keysAndValues[i], (JsonElement) value);
            } else if (value instanceof Number) {
                object.addProperty((String) keysAndValues[i], (Number) value);
            } else {
                object.addProperty((String) keysAndValues[i], (String) value);
            }
        }
        return object;
    }
}
