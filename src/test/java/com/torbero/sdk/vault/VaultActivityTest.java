/*
 * Drives VaultActivity with the intent that ACPaymentAPI builds after initialising against a local
 * PaymentsServer. The activity creates a vault payment on the server and loads that payment's
 * checkout page in its WebView. It finishes with an operation result decided either by the page's
 * messages or by the server refusing the payment. vaultIntent blocks until the initialisation
 * listener sets initialized. Each test starts and stops its own server.
 */
package com.torbero.sdk.vault;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.ACPaymentAPI;
import com.torbero.sdk.Customer;
import com.torbero.sdk.PaymentsStandIn;
import com.torbero.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static com.torbero.sdk.PaymentsStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VaultActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private PaymentsServer server;
    /**
     * Only the success callback sets this, and await polls it. After a failed initialisation it
     * stays false.
     */
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        server = PaymentsStandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent as the app gets it: after initialize, for its customer and user. */
    private Intent vaultIntent() {
        ACPaymentAPI paymentAPI = new ACPaymentAPI(context);
        // Initialisation completes asynchronously, which is why the result is passed back through
        // the listener and waited on below.
        paymentAPI.initialize(PaymentsStandIn.EMAIL, PaymentsStandIn.PASSWORD, new ACPaymentAPI.InitializationListener() {
            @Override
            public void onInitializationSucceeded() {
                initialized = true;
            }

            @Override
            public void onInitializationFailed(ACPaymentAPI.InitializationError initializationError, String description) {
            }
        });
        await(() -> initialized);
        Customer customer = new Customer();
        customer.setFullName("Ana Horvat");
        customer.setEmail("ana@example.com");
        customer.setAddress("Ilica 1");
        customer.setCity("Zagreb");
        customer.setPostalCode("10000");
        customer.setCountry("Croatia");
        customer.setPhone("+385911234567");
        // The customer's fields end up in the server payment's customer object, and the last
        // argument becomes the payment's externalId, as the first test asserts.
        return paymentAPI.getVaultIntent(context, customer, "https://shop.example/vault", "user-42");
    }

    @Test
    public void createsThePaymentLoadsCheckoutAndEndsWithSuccessAfterThePagesMessages() throws Exception {
        // setup() takes the activity through create, start and resume, which starts the payment
        // creation.
        Activity activity = Robolectric.buildActivity(VaultActivity.class, vaultIntent()).setup().get();
        WebView webView = activity.findViewById(R.id.vault_webview);
        // The page is loaded only after the server has created the payment, so the test waits for
        // a loaded URL.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);

        // The payment id is the last path segment. getLastPathSegment ignores the "?iframe=true"
        // query.
        String paymentId = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getLastPathSegment();
        // The loaded address is the checkout page of exactly that payment, opened in iframe mode.
        assertEquals("https://www.torbero.com/xx/checkout/credit_card_payment/" + paymentId + "?iframe=true",
                shadowOf(webView).getLastLoadedUrl());
        JsonObject payment = JsonParser.parseString(server.payment(paymentId)).getAsJsonObject();
        assertEquals("vault", payment.get("transactionType").getAsString());
        assertEquals("user-42", payment.get("externalId").getAsString());
        assertEquals("type-card", payment.get("paymentTypeId").getAsString());
        // The payment type and register ids are not in the intent, so they come from the data the
        // server returned during initialisation.
        assertEquals("register-online", payment.get("registerId").getAsString());
        JsonObject customer = payment.getAsJsonObject("customer");
        assertEquals("Ana Horvat", customer.get("fullName").getAsString());
        assertEquals("Zagreb", customer.getAsJsonObject("physicalAddress").get("city").getAsString());

        // The page posts from the WebView's JavaScript thread.
        final SecureForm.SecureFormAppJsInterface bridge =
                (SecureForm.SecureFormAppJsInterface) shadowOf(webView).getJavascriptInterface("TorbeRoApp");
        // join makes both postMessage calls return on the second thread before the result is
        // asserted.
        Thread page = new Thread(() -> {
            bridge.postMessage("{\"status\":\"success\",\"card\":\"visa\"}");
            // A "success" message followed by "closed" ends the activity with SUCCESS.
            bridge.postMessage("{\"status\":\"closed\"}");
        });
        page.start();
        page.join();

        ShadowActivity shadowActivity = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        assertEquals("SUCCESS", shadowActivity.getResultIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_OPERATION_RESULT"));
    }

    @Test
    public void endsWithFailureWhenThePaymentCannotBeCreated() {
        // With payments refused, creating the vault payment fails before any page is loaded.
        server.refusePayments("Payment type not allowed");
        Activity activity = Robolectric.buildActivity(VaultActivity.class, vaultIntent()).setup().get();
        // The failure arrives asynchronously, so the test waits for finish.
        await(activity::isFinishing);

        ShadowActivity shadowActivity = shadowOf(activity);
        // The result code is still RESULT_OK, and the failure is carried only in the
        // operation-result extra.
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        assertEquals("FAILURE", shadowActivity.getResultIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_OPERATION_RESULT"));
        // No URL was ever loaded into the WebView.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.vault_webview)).getLastLoadedUrl());
    }
}
