package com.torbero.sdk;

import android.app.Application;
import android.content.Intent;

import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.vault.VaultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Arrays;

import static com.torbero.sdk.PaymentsStandIn.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ACPaymentAPITest {

    private final Application context = RuntimeEnvironment.getApplication();
    private PaymentsServer server;
    /**
     * Null until a listener callback fires; JUnit makes a new test instance per test, so it starts
     * out null each time.
     */
    private String outcome;

    @Before
    public void setUp() throws Exception {
        server = PaymentsStandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ACPaymentAPI.InitializationListener recordOutcome() {
        return new ACPaymentAPI.InitializationListener() {
            @Override
            public void onInitializationSucceeded() {
                outcome = "succeeded";
            }

            @Override
            public void onInitializationFailed(ACPaymentAPI.InitializationError initializationError, String description) {
                // Joins the enum name and the server's text, so a refused login reads
                // "LOGIN_FAILED: Wrong email or password".
                outcome = initializationError + ": " + description;
            }
        };
    }

    @Test
    public void initializeSignsInAndTheVaultIntentCarriesItsExtras() {
        ACPaymentAPI paymentAPI = new ACPaymentAPI(context);
        assertEquals(context.getString(R.string.log_content_authority), LogContract.getContentAuthority());
        assertEquals(context.getString(R.string.sync_account_type), LogContract.getServiceAccountType());

        paymentAPI.initialize(PaymentsStandIn.EMAIL, PaymentsStandIn.PASSWORD, recordOutcome());
        await(() -> outcome != null);
        assertEquals("succeeded", outcome);
        // Initialization makes two calls in order: sign in, then fetch the current user.
        assertEquals(Arrays.asList("POST authentication/login", "GET users/me"), server.requests());

        Customer customer = new Customer();
        customer.setFullName("Ana Horvat");
        Intent intent = paymentAPI.getVaultIntent(context, customer, "https://shop.example/vault", "user-42");

        assertEquals(VaultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("vault", intent.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_TRANSACTION_TYPE"));
        assertEquals("user-42", intent.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_EXTERNAL_ID"));
        assertEquals("register-online", intent.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_REGISTER_ID"));
        assertEquals("type-card", intent.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_PAYMENT_TYPE_ID"));
        assertEquals("https://shop.example/vault", intent.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_CALLBACK_URL"));
        // A vault intent carries a zero amount; comparing signum accepts any scale, so "0" and
        // "0.00" both pass.
        assertEquals(0, new BigDecimal(intent.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_AMOUNT")).signum());
        Customer carried = intent.getParcelableExtra("com.torbero.sdk.extra.EXTRA_VAULT_CUSTOMER");
        assertEquals("Ana Horvat", carried.getFullName());
    }

    @Test
    public void initializeFailsWithTheServersMessageWhenTheLoginIsRefused() {
        ACPaymentAPI paymentAPI = new ACPaymentAPI(context);
        paymentAPI.initialize(PaymentsStandIn.EMAIL, "wrong", recordOutcome());
        await(() -> outcome != null);

        assertEquals("LOGIN_FAILED: Wrong email or password", outcome);
        // Only the login reaches the server, so a refused login stops initialization before the
        // user is fetched.
        assertEquals(Arrays.asList("POST authentication/login"), server.requests());
    }
}
