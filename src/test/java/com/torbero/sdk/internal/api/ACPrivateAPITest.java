package com.torbero.sdk.internal.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.PaymentsStandIn;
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

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ACPrivateAPITest {

    private PaymentsServer server;
    private ACPrivateAPI api;

    /**
     * Records what reaches a listener, and on which thread.
     */
    static class Answer<T> implements ApiResponseListener<T> {
        T result;
        APIError error;
        /**
         * A plain field is enough, because the await loop runs the main looper on the test thread,
         * where these callbacks arrive.
         */
        boolean done;
        /**
         * Whether the callback ran on the main looper's thread; await asserts it.
         */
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
            // Both callbacks go through finish, so success and failure are checked for the thread
            // in the same way.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        Answer<T> await() {
            PaymentsStandIn.await(() -> done);
            // Fails the test when the callback came on any other thread, even if its result is
            // right.
            assertTrue(onMainThread);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PaymentsStandIn.start();
        api = ACPrivateAPI.create(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the API call as a consumer of the listener, so any method whose last argument is the
     * listener fits, such as api::fetchCurrentUser.
     */
    private <T> T call(Consumer<ApiResponseListener<T>> call) {
        Answer<T> listener = new Answer<>();
        call.accept(listener);
        listener.await();
        // Any failure callback fails the test here, before the result is returned.
        assertNull(listener.error);
        return listener.result;
    }

    @Test
    public void eachCallReachesTheServerAndAnswersThroughTheListener() throws Exception {
        BaseResponse.SignIn signIn = call(listener -> api.login(PaymentsStandIn.EMAIL, PaymentsStandIn.PASSWORD, listener));
        // The API keeps the same token the login response carried.
        assertEquals(signIn.getAccessToken(), api.getAccessToken());

        // From here on the token from login goes with every call.
        User user = call(api::fetchCurrentUser);
        assertEquals("merchant-1", user.getMerchant().getID());

        Payment payment = new Payment();
        payment.setAmount("12.50");
        payment.setTransactionType(Sale.TransactionType.VAULT);
        Payment created = call(listener -> api.createPayment(payment, listener));
        // A new payment comes back as PROCESSING and keeps the requested type.
        assertEquals(Sale.TransactionStatus.PROCESSING, created.getStatus());
        assertEquals(Sale.TransactionType.VAULT, created.getTransactionType());

        Customer customer = Customer.create();
        customer.setFullName("Ann Lee");
        Address address = new Address();
        address.setCity("Split");
        customer.setPhysicalAddress(address);
        Payment withCustomer = call(listener -> api.createPayment(payment, customer, listener));
        // Read from the server's own store, to check that the customer and its nested address went
        // into the request body.
        JsonObject stored = JsonParser.parseString(server.payment(withCustomer.getId())).getAsJsonObject();
        assertEquals("12.50", stored.get("amount").getAsString());
        assertEquals("Ann Lee", stored.getAsJsonObject("customer").get("fullName").getAsString());
        assertEquals("Split", stored.getAsJsonObject("customer").getAsJsonObject("physicalAddress").get("city").getAsString());

        // An explicit type argument is needed because a call used as the receiver of getAmount has
        // no target type from which to infer T.
        assertEquals("12.50", this.<Payment>call(listener -> api.fetchPayment(created.getId(), listener)).getAmount());

        // A refund of 10.50 against the 12.50 payment points back to it through
        // getOriginalPaymentId.
        Payment refund = call(listener -> api.refundPayment(created.getId(), new BigDecimal("10.50"), ProcessingMethod.CARD_PRESENT, "damaged", listener));
        assertEquals("10.50", refund.getAmount());
        assertEquals(created.getId(), refund.getOriginalPaymentId());
        // A refund without an amount is one of the whole payment.
        assertEquals("12.50", this.<Payment>call(listener -> api.refundPayment(created.getId(), null, null, "", listener)).getAmount());
        // A capture of 5 comes back as "5", so amounts are compared as sent, not rescaled.
        Payment capture = call(listener -> api.capturePayment(created.getId(), new BigDecimal("5"), ProcessingMethod.CARD_NOT_PRESENT, listener));
        assertEquals("5", capture.getAmount());
        assertEquals(Sale.TransactionType.CAPTURE, capture.getTransactionType());

        List<Outlet> outlets = call(api::fetchOutlets);
        assertEquals(1, outlets.size());
        List<Register> all = call(listener -> api.fetchRegisters(null, listener));
        // With a null outlet id, the first register returned is the merchant's online register;
        // fetching by that register's outlet must give a register with the same name first.
        assertEquals(user.getMerchant().getOnlineRegisterId(), all.get(0).getId());
        assertEquals(all.get(0).getName(), this.<List<Register>>call(listener -> api.fetchRegisters(all.get(0).getOutletId(), listener)).get(0).getName());

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        // The signature bytes must reach the server unchanged, and the payment returned then has a
        // signature.
        assertNotNull(this.<Payment>call(listener -> api.sendSignatureForPayment(created.getId(), png, listener)).getSignature());
        assertArrayEquals(png, server.signature(created.getId()));
    }

    @Test
    public void anHttpErrorBodyGivesAnHttpErrorWithTheServersMessage() throws Exception {
        Answer<Payment> listener = new Answer<>();
        // No login happens in this test, so the server answers 401 with its own message.
        api.capturePayment("pay-1", BigDecimal.TEN, null, listener);
        APIError error = listener.await().error;
        assertEquals(APIError.Error.HTTP_ERROR, error.getError());
        assertEquals(401, error.getHttpStatus());
        assertEquals("Invalid access token", error.getMessage());
        // A request that fails is reported once, not resent (Volley would resend a 401 by default).
        assertEquals(1, server.requests().size());
    }

    @Test
    public void anUnreachableServerGivesNoConnection() throws Exception {
        // With the server stopped, the request cannot connect; the error must still carry a
        // non-empty message.
        server.stop();
        Answer<User> listener = new Answer<>();
        api.fetchCurrentUser(listener);
        APIError error = listener.await().error;
        assertEquals(APIError.Error.NO_CONNECTION, error.getError());
        assertFalse(error.getMessage().isEmpty());
    }
}
