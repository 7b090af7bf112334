package com.torbero.sdk.internal.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbero.sdk.PaymentsServer;
import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.internal.model.Address;
import com.torbero.sdk.internal.model.Customer;
import com.torbero.sdk.internal.model.Outlet;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Register;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ACPrivateAPITest {

    private static final String JSON = "application/json; charset=UTF-8";
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String PAYMENT = "{\"payment\":{\"id\":\"p1\",\"amount\":\"12.50\",\"status\":\"approved\"}}";

    private final MockWebServer server = new MockWebServer();
    private ACPrivateAPI api;

    /**
     * An ACPrivateAPI as ACPrivateAPI.create builds it, sending to the given server on loopback.
     */
    public static ACPrivateAPI apiOn(MockWebServer server) {
        ACPrivateAPI api = ACPrivateAPI.create(RuntimeEnvironment.getApplication());
        api.baseUri = Uri.parse(server.url("/api/v1").toString());
        return api;
    }

    /**
     * Records what reaches a listener, and on which thread.
     */
    static class Answer<T> implements ApiResponseListener<T> {
        T result;
        APIError error;
        boolean done;
        boolean onMainThread;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            finish();
        }

        @Override
        public void onFailure(APIError error) {
            this.error = error;
            finish();
        }

        private void finish() {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        Answer<T> await() {
            PaymentsServer.await(() -> done);
            assertTrue(onMainThread);
            return this;
        }
    }

    @Before
    public void setUp() throws IOException {
        server.start();
        api = apiOn(server);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private <T> T call(String answer, Consumer<ApiResponseListener<T>> call) {
        server.enqueue(new MockResponse().setBody(answer));
        Answer<T> listener = new Answer<>();
        call.accept(listener);
        listener.await();
        assertNull(listener.error);
        return listener.result;
    }

    private RecordedRequest expect(String method, String path, String contentType) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(method + " " + path, request.getMethod() + " " + request.getPath());
        assertEquals("TorbeRo/1.0 Android/" + Build.VERSION.RELEASE, request.getHeader("User-Agent"));
        assertEquals(contentType, request.getHeader("Content-Type"));
        assertEquals("tok", request.getHeader("X-AccessToken"));
        assertEquals("key", request.getHeader("X-ApiKey"));
        return request;
    }

    private static Set<String> form(RecordedRequest request) {
        return new HashSet<>(Arrays.asList(request.getBody().readUtf8().split("&")));
    }

    private static JsonObject json(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void eachCallReachesTheServerAndAnswersThroughTheListener() throws Exception {
        BaseResponse.SignIn signIn = call("{\"login\":{\"accessToken\":\"tok\"}}",
                listener -> api.login("ann@example.com", "pa ss", listener));
        assertEquals("tok", signIn.getAccessToken());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/v1/authentication/login", request.getMethod() + " " + request.getPath());
        assertEquals(FORM, request.getHeader("Content-Type"));
        assertNull(request.getHeader("X-AccessToken"));
        assertEquals(new HashSet<>(Arrays.asList("email=ann%40example.com", "password=pa+ss")), form(request));

        // From here on the token from login and the API key go with every call.
        api.setApiKey("key");
        User user = call("{\"user\":{\"id\":\"u1\"}}", api::fetchCurrentUser);
        assertEquals("u1", user.getID());
        assertEquals(0, expect("GET", "/api/v1/users/me", JSON).getBodySize());

        Payment payment = new Payment();
        payment.setAmount("12.50");
        payment.setTransactionType(Sale.TransactionType.VAULT);
        Payment created = call(PAYMENT, listener -> api.createPayment(payment, listener));
        assertEquals("p1", created.getId());
        assertEquals(Sale.TransactionStatus.APPROVED, created.getStatus());
        JsonObject body = json(expect("POST", "/api/v1/payments", JSON));
        assertEquals("[payment]", body.keySet().toString());
        assertEquals("vault", body.getAsJsonObject("payment").get("transactionType").getAsString());

        Customer customer = Customer.create();
        customer.setFullName("Ann Lee");
        Address address = new Address();
        address.setCity("Split");
        customer.setPhysicalAddress(address);
        assertEquals("p1", this.<Payment>call(PAYMENT, listener -> api.createPayment(payment, customer, listener)).getId());
        body = json(expect("POST", "/api/v1/payments", JSON));
        assertEquals("12.50", body.getAsJsonObject("payment").get("amount").getAsString());
        assertEquals("Ann Lee", body.getAsJsonObject("customer").get("fullName").getAsString());
        assertEquals("Split", body.getAsJsonObject("customer").getAsJsonObject("physicalAddress").get("city").getAsString());

        assertEquals("p1", this.<Payment>call(PAYMENT, listener -> api.fetchPayment("p1", listener)).getId());
        expect("GET", "/api/v1/payments/p1", JSON);

        this.<Payment>call(PAYMENT, listener -> api.refundPayment("p1", new BigDecimal("10.50"), ProcessingMethod.CARD_PRESENT, "damaged", listener));
        assertEquals(new HashSet<>(Arrays.asList("reason=damaged", "amount=10.50", "preferred_method=card_present")),
                form(expect("POST", "/api/v1/payments/p1/refund", FORM)));
        // Optional refund fields that are missing are not sent at all.
        this.<Payment>call(PAYMENT, listener -> api.refundPayment("p1", null, null, "", listener));
        assertEquals(0, expect("POST", "/api/v1/payments/p1/refund", FORM).getBodySize());

        this.<Payment>call(PAYMENT, listener -> api.capturePayment("p1", new BigDecimal("5"), ProcessingMethod.CARD_NOT_PRESENT, listener));
        assertEquals(new HashSet<>(Arrays.asList("amount=5", "preferred_method=card_not_present")),
                form(expect("POST", "/api/v1/payments/p1/capture", FORM)));

        String registers = "{\"registers\":[{\"id\":\"r1\",\"name\":\"Front\"}]}";
        List<Register> all = call(registers, listener -> api.fetchRegisters(null, listener));
        assertEquals("Front", all.get(0).getName());
        expect("GET", "/api/v1/registers", null);
        assertEquals(1, this.<List<Register>>call(registers, listener -> api.fetchRegisters("o1", listener)).size());
        expect("GET", "/api/v1/outlets/o1/registers", null);

        List<Outlet> outlets = call("{\"outlets\":[{\"id\":\"o1\"},{\"id\":\"o2\"}]}", api::fetchOutlets);
        assertEquals(2, outlets.size());
        expect("GET", "/api/v1/outlets", null);

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        this.<Payment>call(PAYMENT, listener -> api.sendSignatureForPayment("p1", png, listener));
        request = expect("POST", "/api/v1/payments/p1/signature", "multipart/form-data; boundary=---E19zNvXGzXaLvS5C");
        MultipartReader parts = new MultipartReader(request.getBody(), "---E19zNvXGzXaLvS5C");
        MultipartReader.Part part = parts.nextPart();
        assertEquals("form-data; name=\"signature\"; filename=\"signature.png\"", part.headers().get("Content-Disposition"));
        assertArrayEquals(png, part.body().readByteArray());
        assertNull(parts.nextPart());
    }

    @Test
    public void anHttpErrorBodyGivesAnHttpErrorWithTheServersMessage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"status\":{\"message\":\"Invalid access token\"}}"));
        Answer<Payment> listener = new Answer<>();
        api.capturePayment("p1", BigDecimal.TEN, null, listener);
        APIError error = listener.await().error;
        assertEquals(APIError.Error.HTTP_ERROR, error.getError());
        assertEquals(401, error.getHttpStatus());
        assertEquals("Invalid access token", error.getMessage());
        // A request that fails is reported once, not resent (Volley would resend a 401 by default).
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void anUnreachableServerGivesNoConnection() throws Exception {
        server.shutdown();
        Answer<User> listener = new Answer<>();
        api.fetchCurrentUser(listener);
        APIError error = listener.await().error;
        assertEquals(APIError.Error.NO_CONNECTION, error.getError());
        assertFalse(error.getMessage().isEmpty());
    }
}
