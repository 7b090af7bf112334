package com.torbero.sdk;

import android.net.Uri;
import android.os.Looper;

import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.api.BaseResponse;
import com.torbero.sdk.internal.model.User;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The payments-server stand-in where ACBuildConfig points, holding one merchant's account, and a
 * wait that runs the main looper, where the SDK's answers arrive.
 */
public final class PaymentsStandIn {

    public static final String EMAIL = "shop@example.com";
    public static final String PASSWORD = "secret";
    /** Sells online by card, with a Wirecard terminal and Miura readers of the TorbeRo acquirer. */
    public static final String MERCHANT = "{\"id\":\"merchant-1\",\"country\":\"DE\","
            + "\"currency\":{\"code\":\"EUR\",\"number\":978},\"onlineRegisterId\":\"register-online\","
            + "\"paymentTypes\":[{\"id\":\"type-cash\",\"code\":\"cash\"},{\"id\":\"type-card\",\"code\":\"card\"}],"
            + "\"acquirers\":[{\"acquirerType\":\"WIRECARD\",\"terminalNameComponents\":[\"spm2\"]},"
            + "{\"acquirerType\":\"TORBERO\",\"username\":\"gateway-user\",\"password\":\"gateway-secret\","
            + "\"terminalNameComponents\":[\"miura\"]}]}";

    private PaymentsStandIn() {
    }

    /** The port of the server address that ACBuildConfig sets. */
    public static int port() {
        // Uri.getPort answers -1 when SERVER_AUTHORITY names no port, so the build config must
        // give one.
        return Uri.parse(ACBuildConfig.SERVER_SCHEME + "://" + ACBuildConfig.SERVER_AUTHORITY).getPort();
    }

    public static PaymentsServer start() throws IOException {
        PaymentsServer server = PaymentsServer.start(port());
        // The account exists before start returns, so the first login of a test finds it.
        server.addAccount(EMAIL, PASSWORD, MERCHANT);
        return server;
    }

    /** Signs the API in to the merchant's account and answers the signed-in user. */
    public static User signIn(final ACPrivateAPI api) {
        // A one-element array lets the anonymous listeners hand the user out of a local.
        final User[] user = new User[1];
        api.login(EMAIL, PASSWORD, new ApiResponseListener<BaseResponse.SignIn>() {
            @Override
            public void onSuccess(BaseResponse.SignIn signIn) {
                api.fetchCurrentUser(new ApiResponseListener<User>() {
                    @Override
                    public void onSuccess(User result) {
                        user[0] = result;
                    }

                    @Override
                    public void onFailure(APIError error) {
                        // A throw here runs on the test thread while await idles the looper, so it
                        // fails the test at once instead of timing out.
                        throw new AssertionError(error.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(APIError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        await(() -> user[0] != null);
        return user[0];
    }

    /** Runs the main looper, moving its clock on, until done holds. */
    public static void await(BooleanSupplier done) {
        // The deadline is wall-clock time, because the looper's clock is simulated and moves 100
        // ms per turn. The limit is 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Moving the simulated clock lets delayed posts fire, not only those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep lets the background threads doing HTTP make progress between
                // turns.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
