package com.torbero.sdk.internal.acquirer;

import android.app.Application;
import android.os.Looper;

import com.torbero.sdk.CardReaderDevice;
import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.PaymentsStandIn;
import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.acquirer.accept.SyntheticAcceptSDK;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.Acquirer;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.User;
import com.miurasystems.mpi.MiuraCardReader;

import de.wirecard.accept.sdk.AcceptSDK;
import de.wirecard.accept.sdk.cnp.CNPController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.torbero.sdk.PaymentsStandIn.await;
import static com.torbero.sdk.TransactionError.Error.CARD_READER_DISCONNECTED;
import static com.torbero.sdk.TransactionError.Error.CARD_READER_FAILED_TO_CONNECT;
import static com.torbero.sdk.TransactionError.Error.NETWORK_ERROR;
import static com.torbero.sdk.TransactionError.Error.PAYMENT_GATEWAY_ERROR;
import static com.torbero.sdk.TransactionError.Error.SIGNATURE_ERROR;
import static com.torbero.sdk.TransactionError.Error.TRANSACTION_CANCELLED;
import static com.torbero.sdk.TransactionError.Error.TRANSACTION_DECLINED;
import static com.torbero.sdk.TransactionError.Error.TRANSACTION_DECLINED_KEEP_CARD;
import static com.torbero.sdk.TransactionError.Error.TRANSACTION_VOID;
import static com.torbero.sdk.TransactionProgressStep.CONNECTING_TO_READER;
import static com.torbero.sdk.TransactionProgressStep.CONNECTING_TO_READER_UPDATING;
import static com.torbero.sdk.TransactionProgressStep.CONNECTING_TO_READER_WAITING_FOR_READER;
import static com.torbero.sdk.TransactionProgressStep.PROCESSING;
import static com.torbero.sdk.TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_DATA;
import static com.torbero.sdk.TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
import static com.torbero.sdk.TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_REMOVAL;
import static com.torbero.sdk.TransactionProgressStep.PROCESSING_WAITING_FOR_PIN;
import static com.torbero.sdk.TransactionProgressStep.PROCESSING_WAITING_FOR_TERMINAL_ACTION;
import static com.torbero.sdk.TransactionProgressStep.PROCESSING_WAITING_SEE_CONSUMER_DEVICE;
import static com.torbero.sdk.TransactionProgressStep.STARTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcquiringManagerTest {

    /**
     * A Bluetooth device for which getManager returns a TorbeRoAcquiringManager with this
     * merchant, as miuraReaderChargesThroughTheTorbeRoAcquirer asserts; the charged, refund and
     * capture tests all use it.
     */
    private static final CardReaderDevice MIURA =
            new CardReaderDevice("Miura M010-0042", CardReaderDevice.Type.BLUETOOTH, "00:11:22:33:44:55", 0);

    private final Application context = RuntimeEnvironment.getApplication();
    private PaymentsServer server;
    private ACPrivateAPI api;
    private User user;
    private Merchant merchant;
    private Recorder recorder;

    /** Records what the delegate hears: progress steps, errors, "signature", "verify" and "success". */
    static class Recorder implements AcquiringManagerDelegate {
        /**
         * Synchronized, and done is volatile, so the await loop sees what a callback wrote even
         * when that callback ran on another thread.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        volatile boolean done;
        /**
         * Keeps the last failure so a test can check its reason and message as well as the enum.
         */
        TransactionError error;
        /**
         * The manager that receives the collected signature; it must be set before a charge
         * reaches the signature step, which synthetic() does.
         */
        AcquiringManager signer;

        @Override
        public void onTransactionSucceeded(String paymentId) {
            events.add("success");
            done = true;
        }

        @Override
        public void onTransactionFailed(String paymentId, TransactionError error) {
            events.add(error.getError());
            this.error = error;
            done = true;
        }

        @Override
        public void onCustomerSignatureRequired(String paymentId) {
            // Answers inside the callback itself, so the signature path continues without any test
            // step in between.
            events.add("signature");
            // The app shows the customer a pad and hands back the drawn signature.
            signer.onCustomerSignatureCollected(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }

        @Override
        public void onTransactionProgress(String paymentId, TransactionProgressStep step) {
            events.add(step);
        }

        @Override
        public void onSignatureVerificationRequired(String paymentId, boolean declineNonPayingSales) {
            events.add("verify");
        }

        Object outcome() {
            // The newest event, which after a finished transaction is "success" or the error enum;
            // on an empty list get(-1) throws.
            return events.get(events.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PaymentsStandIn.start();
        api = ACPrivateAPI.create(context);
        // Signing in here gives every test a logged-in API and the merchant whose currency and
        // card payment type charge() uses.
        user = PaymentsStandIn.signIn(api);
        merchant = user.getMerchant();
        recorder = new Recorder();
        // Set statically before any manager exists; tests that build a WirecardAcquiringManager
        // directly still call setDelegate on it.
        AcquiringManager.setDelegates(recorder);
        // The host's media framework plays the reader's beeps.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    @After
    public void tearDown() {
        // Managers are destroyed first, then the static delegates are cleared, then the server
        // stops, so no manager or delegate carries over into the next test.
        AcquiringManager.destroyManagers();
        AcquiringManager.setDelegates(null);
        server.stop();
    }

    private AcquiringManager.TransactionParams charge(CardReaderDevice reader, String amount) {
        AcquiringManager.TransactionParams params = new AcquiringManager.TransactionParams(reader, api);
        // The amount is parsed from the string, so "12.34" keeps its two decimals; every charge
        // uses the merchant's currency and the same callback URL.
        params.setChargeAmount(new BigDecimal(amount), merchant.getCurrency(), "https://shop.example/charged", 0, null);
        params.setAdditionalData("register-1", null, "order-9", null, null, merchant.getPaymentTypeForCode("card"));
        return params;
    }

    private AcquiringManager synthetic() {
        // The final true selects the synthetic terminal; no reader device is given, and the
        // charges made on it pass a null reader too.
        AcquiringManager manager = AcquiringManager.getManager(context, merchant, null, api, user, true);
        // Linked here because the recorder hands signatures back through the manager; a recorder
        // created later is not linked unless signer is set again.
        recorder.signer = manager;
        return manager;
    }

    private void chargeAndWait(AcquiringManager manager, AcquiringManager.TransactionParams params) {
        manager.chargePaymentAmount(params);
        await(() -> recorder.done);
    }

    /** A payment the reader charged, with the recorder cleared. */
    private String charged(AcquiringManager manager) {
        // Charges 12.34 through the reader and waits, then clears events and done so that the next
        // operation's events start from empty.
        chargeAndWait(manager, charge(MIURA, "12.34"));
        recorder.events.clear();
        recorder.done = false;
        // The id of the payment just charged, which the refunds and captures then target.
        return manager.getCurrentPayment().getId();
    }

    @Test
    public void syntheticTerminalChargesOnThePinPath() {
        // 25.00 is neither 100 nor an amount ending in 99, so the synthetic terminal takes the PIN
        // path.
        chargeAndWait(synthetic(), charge(null, "25.00"));

        // The exact order: CONNECTING_TO_READER is reported twice before the update, and
        // PROCESSING comes before and after each waiting step.
        assertEquals(Arrays.asList(STARTING, CONNECTING_TO_READER, CONNECTING_TO_READER, CONNECTING_TO_READER_UPDATING,
                PROCESSING, PROCESSING_WAITING_FOR_CARD_PRESENTATION, PROCESSING, PROCESSING_WAITING_FOR_TERMINAL_ACTION,
                PROCESSING, PROCESSING_WAITING_FOR_PIN, PROCESSING, "success"), recorder.events);
        // After the two sign-in requests from setUp, the charge creates one payment and then
        // fetches it by its id.
        assertEquals(Arrays.asList("POST authentication/login", "GET users/me", "POST payments", "GET payments/pay-1"),
                server.requests());
    }

    @Test
    public void syntheticTerminalTakesTheSignaturePathForAnAmountOf100() {
        chargeAndWait(synthetic(), charge(null, "100.00"));

        List<Object> events = recorder.events;
        // Only the last five events are compared: after the terminal action, the signature is
        // requested and answered by the recorder, then verification is asked for before success.
        assertEquals(Arrays.asList(PROCESSING_WAITING_FOR_TERMINAL_ACTION, PROCESSING, "signature", "verify", "success"),
                events.subList(events.size() - 5, events.size()));
    }

    @Test
    public void syntheticTerminalVoidsAnAmountEndingIn99() {
        chargeAndWait(synthetic(), charge(null, "10.99"));

        // An amount ending in 99 makes TRANSACTION_VOID the last event.
        assertEquals(TRANSACTION_VOID, recorder.outcome());
    }

    @Test
    public void cancelWhileThePaymentIsCreatedEndsCancelled() {
        AcquiringManager manager = synthetic();
        manager.chargePaymentAmount(charge(null, "25.00"));
        // Cancelled right after the start, before the looper has run, so only STARTING is reported
        // before the cancellation.
        manager.cancelTransaction();
        await(() -> recorder.done);

        assertEquals(Arrays.asList(STARTING, TRANSACTION_CANCELLED), recorder.events);
    }

    @Test
    public void cancelAsTheTerminalConfigurationIsFetchedStartsNoTransaction() {
        AcquiringManager manager = synthetic();
        // This recorder cancels from inside the CONNECTING_TO_READER_UPDATING callback, that is,
        // while the terminal configuration is being fetched.
        recorder = new Recorder() {
            @Override
            public void onTransactionProgress(String paymentId, TransactionProgressStep step) {
                super.onTransactionProgress(paymentId, step);
                if (step == CONNECTING_TO_READER_UPDATING) {
                    manager.cancelTransaction();
                }
            }
        };
        // Replaces the delegate on this manager only; signer stays unset, which this test never
        // needs.
        manager.setDelegate(recorder);
        manager.chargePaymentAmount(charge(null, "25.00"));
        await(() -> recorder.events.contains(CONNECTING_TO_READER_UPDATING));
        // The looper keeps running for 1.5 s after the cancel, and no later event may appear, not
        // even a cancellation error.
        long settled = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > settled);

        assertEquals(Arrays.asList(STARTING, CONNECTING_TO_READER, CONNECTING_TO_READER, CONNECTING_TO_READER_UPDATING),
                recorder.events);
    }

    @Test
    public void terminalWithoutACardControllerFailsToConnect() {
        // An SDK that returns no card-not-present controller, which makes the charge fail while it
        // connects.
        SyntheticAcceptSDK noController = new SyntheticAcceptSDK() {
            @Override
            public CNPController<?> getCNPController() {
                return null;
            }
        };
        noController.init(context, "", "", "", AcceptSDK.GratuityType.NONE);
        // Built directly rather than through getManager, so that the stub SDK can be passed in.
        WirecardAcquiringManager manager = new WirecardAcquiringManager(context, api, user, noController, false);
        Acquirer acquirer = new Acquirer();
        acquirer.setUsername("");
        acquirer.setPassword("");
        manager.setAcquirer(acquirer);
        manager.setDelegate(recorder);
        chargeAndWait(manager, charge(null, "25.00"));

        // Only STARTING and a single CONNECTING_TO_READER come before the failure.
        assertEquals(Arrays.asList(STARTING, CONNECTING_TO_READER, CARD_READER_FAILED_TO_CONNECT), recorder.events);
    }

    @Test
    public void miuraReaderChargesThroughTheTorbeRoAcquirer() {
        AcquiringManager manager = AcquiringManager.getManager(context, merchant, MIURA, api, user, false);
        assertTrue(manager instanceof TorbeRoAcquiringManager);
        chargeAndWait(manager, charge(MIURA, "12.34"));

        // Unlike the synthetic path, PROCESSING appears only once, right after card presentation.
        assertEquals(Arrays.asList(STARTING, CONNECTING_TO_READER, CONNECTING_TO_READER, CONNECTING_TO_READER,
                PROCESSING_WAITING_FOR_CARD_PRESENTATION, PROCESSING, PROCESSING_WAITING_FOR_PIN,
                PROCESSING_WAITING_FOR_CARD_REMOVAL, "success"), recorder.events);

        // A delegate attached afterwards is told the outcome again.
        Recorder attachedLater = new Recorder();
        manager.setDelegate(attachedLater);
        // Only the final outcome is replayed, not the steps that led to it.
        assertEquals(Collections.singletonList("success"), attachedLater.events);
    }

    @Test
    public void wirecardReaderWithoutAPairedTerminalFailsToConnect() {
        CardReaderDevice terminal = new CardReaderDevice("SPm2-0042", CardReaderDevice.Type.BLUETOOTH, "00:07:80:AA:BB:CC", 0);
        // For this device getManager returns a WirecardAcquiringManager, and the charge then ends
        // in CARD_READER_FAILED_TO_CONNECT.
        AcquiringManager manager = AcquiringManager.getManager(context, merchant, terminal, api, user, false);
        assertTrue(manager instanceof WirecardAcquiringManager);
        chargeAndWait(manager, charge(terminal, "25.00"));

        assertEquals(CARD_READER_FAILED_TO_CONNECT, recorder.outcome());
    }

    @Test
    public void refundAndCaptureWithoutACardEndAsTheServerAnswers() {
        AcquiringManager manager = AcquiringManager.getManager(context, merchant, MIURA, api, user, false);
        String paymentId = charged(manager);
        String[] statuses = {"approved", "declined", "voided", "cancelled"};
        Object[] outcomes = {"success", TRANSACTION_DECLINED, TRANSACTION_VOID, TRANSACTION_CANCELLED};
        for (int i = 0; i < statuses.length; i++) {
            server.setOperationStatus(statuses[i]);
            // Each status is tried with a refund and then a capture, so eight operations run on
            // one manager after the single charge.
            for (boolean refund : new boolean[]{true, false}) {
                // Only done is reset; events are not cleared, so outcome() reads the newest entry.
                recorder.done = false;
                AcquiringManager.TransactionParams params = new AcquiringManager.TransactionParams(MIURA, api);
                if (refund) {
                    params.setRefundAmount(paymentId, new BigDecimal("5.00"), merchant.getCurrency(), null, "damaged",
                            ProcessingMethod.CARD_NOT_PRESENT);
                    manager.refundPaymentAmount(params);
                } else {
                    params.setCaptureAmount(paymentId, new BigDecimal("5.00"), merchant.getCurrency(), null,
                            ProcessingMethod.CARD_NOT_PRESENT);
                    manager.capturePaymentAmount(params);
                }
                await(() -> recorder.done);
                // The assertion message names the status and the operation, for example "declined
                // capture".
                assertEquals(statuses[i] + (refund ? " refund" : " capture"), outcomes[i], recorder.outcome());
            }
        }
    }

    @Test
    public void refundAndCaptureStillProcessingGoToTheCardReader() {
        AcquiringManager manager = AcquiringManager.getManager(context, merchant, MIURA, api, user, false);
        String paymentId = charged(manager);
        // With "processing", the refund and the capture are not finished by the server and go on
        // to the reader, which asks for a card.
        server.setOperationStatus("processing");
        AcquiringManager.TransactionParams refund = new AcquiringManager.TransactionParams(MIURA, api);
        // No reason and no processing method are given here, unlike the card-not-present calls
        // above.
        refund.setRefundAmount(paymentId, new BigDecimal("5.00"), merchant.getCurrency(), null, null, null);
        manager.refundPaymentAmount(refund);
        await(() -> recorder.done);
        assertTrue(recorder.events.contains(PROCESSING_WAITING_FOR_CARD_PRESENTATION));
        assertEquals("success", recorder.outcome());

        // Cleared so the capture's card-presentation check cannot be met by the refund's events.
        recorder.events.clear();
        recorder.done = false;
        AcquiringManager.TransactionParams capture = new AcquiringManager.TransactionParams(MIURA, api);
        capture.setCaptureAmount(paymentId, new BigDecimal("5.00"), merchant.getCurrency(), null, null);
        manager.capturePaymentAmount(capture);
        await(() -> recorder.done);
        assertTrue(recorder.events.contains(PROCESSING_WAITING_FOR_CARD_PRESENTATION));
        assertEquals("success", recorder.outcome());
    }

    /** The Miura reader of a charge: the test speaks for it through the listener the charge hands it. */
    @Implements(MiuraCardReader.class)
    public static class ShadowReader {
        /**
         * Static so the test can reach it; it holds the listener of whichever charge last called
         * chargeAmount.
         */
        static MiuraCardReader.CardReaderListener listener;

        @Implementation
        protected void chargeAmount(long amountMinorUnits, long isoNumericCurrency, String paymentId,
                                    String originalPaymentId, int installmentsCount,
                                    MiuraCardReader.TransactionType type, int cardEntryMode,
                                    MiuraCardReader.CardReaderListener chargeListener) {
            // Keeping the listener and doing nothing else leaves the charge waiting until the test
            // calls onProgress or onError on it.
            listener = chargeListener;
        }
    }

    private MiuraCardReader.CardReaderListener readerOfANewCharge(AcquiringManager manager) {
        // Cleared first, so the await waits for this charge's listener and not one left from an
        // earlier charge.
        ShadowReader.listener = null;
        recorder.done = false;
        manager.chargePaymentAmount(charge(MIURA, "12.34"));
        await(() -> ShadowReader.listener != null);
        return ShadowReader.listener;
    }

    @Test
    @Config(shadows = ShadowReader.class)
    public void readerMessagesMapToStepsAndErrors() {
        AcquiringManager manager = AcquiringManager.getManager(context, merchant, MIURA, api, user, false);
        MiuraCardReader.CardReaderListener reader = readerOfANewCharge(manager);
        Object[][] steps = {
                {"CARD_READER_CONNECTING", CONNECTING_TO_READER},
                {"CARD_READER_CONFIGURATION_CHECK", CONNECTING_TO_READER},
                {"CARD_READER_CONFIGURATION_UPDATE_STARTED", CONNECTING_TO_READER_UPDATING},
                {"CARD_READER_RESTARTING", CONNECTING_TO_READER_WAITING_FOR_READER},
                {"CARD_DATA_READ", PROCESSING},
                {"TAP_INSERT_OR_SWIPE_CARD", PROCESSING_WAITING_FOR_CARD_PRESENTATION},
                {"INSERT_OR_SWIPE_CARD", PROCESSING_WAITING_FOR_CARD_PRESENTATION},
                {"INSERT_CARD", PROCESSING_WAITING_FOR_CARD_PRESENTATION},
                {"UNSUPPORTED_CARD_READ", PROCESSING_WAITING_FOR_CARD_PRESENTATION},
                {"PIN_ENTRY_STARTED", PROCESSING_WAITING_FOR_PIN},
                {"PIN_ENTRY_COMPLETED", null},
                {"SEE_CONSUMER_DEVICE", PROCESSING_WAITING_SEE_CONSUMER_DEVICE},
                {"PROMPT_REMOVE_CARD", PROCESSING_WAITING_FOR_CARD_REMOVAL},
                {"ENTER_CARD_DATA", PROCESSING_WAITING_FOR_CARD_DATA},
                {"READER_SAYS_HELLO", null}};
        // For each reader message, the events are cleared, the message is delivered and the looper
        // idled, and then exactly the mapped step, or nothing for a null entry, must have been
        // reported. For example, CARD_READER_CONFIGURATION_CHECK gives CONNECTING_TO_READER, while
        // PIN_ENTRY_COMPLETED and an unknown message give nothing.
        for (Object[] step : steps) {
            recorder.events.clear();
            reader.onProgress((String) step[0]);
            // Idling runs what the message queued on the main looper before the events are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals((String) step[0], step[1] == null ? Collections.emptyList() : Collections.singletonList(step[1]),
                    recorder.events);
        }

        // Each error ends a charge of its own: the error, the issuer's reason and the message.
        Object[][] errors = {
                {"ERROR_CARD_READER_FAILED_TO_CONNECT", CARD_READER_FAILED_TO_CONNECT, null, null},
                {"ERROR_CARD_READER_DISCONNECTED", CARD_READER_DISCONNECTED, null, null},
                {"ERROR_PAYMENT_GATEWAY_ERROR", PAYMENT_GATEWAY_ERROR, null, null},
                {"NETWORK_ERROR", NETWORK_ERROR, null, null},
                {"TRANSACTION_VOID", TRANSACTION_VOID, null, null},
                {"TRANSACTION_CANCELLED", TRANSACTION_CANCELLED, null, null},
                {"TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL", TRANSACTION_CANCELLED, null, null},
                {"FAILED_TO_COLLECT_SIGNATURE", SIGNATURE_ERROR, null, null},
                {"NOT_AUTHORIZED", TRANSACTION_DECLINED, null, null},
                {"NOT_AUTHORIZED_KEEP_CARD", TRANSACTION_DECLINED_KEEP_CARD, null, null},
                {"INVALID_CARD", TRANSACTION_DECLINED, TransactionError.Reason.INVALID_OR_EXPIRED_CARD, null},
                {"CARD_BLOCKED", TRANSACTION_DECLINED, null, "CARD_BLOCKED"}};
        // Each error starts a fresh charge, since an error ends the charge it arrives on;
        // readerOfANewCharge also resets done.
        for (Object[] error : errors) {
            readerOfANewCharge(manager).onError((String) error[0]);
            await(() -> recorder.done);
            TransactionError mapped = recorder.error;
            // Error, reason and message are checked together: INVALID_CARD adds a reason,
            // CARD_BLOCKED carries its text as the message, and the rest have neither.
            assertEquals((String) error[0], Arrays.asList(error[1], error[2], error[3]),
                    Arrays.asList(mapped.getError(), mapped.getReason(), mapped.getMessage()));
        }
    }

    /**
     * Invokes a one-String method by reflection after lifting the access check; getDeclaredMethod
     * finds only methods declared on the target's own class.
     */
    private static Object call(Object target, String name, Object argument) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return method.invoke(target, argument);
    }

    /**
     * Reached by reflection: only a failed preauthorization whose code is not Network reads the
     * issuer code, and the terminal SDK's only failure code is Network.
     */
    @Test
    public void issuerCodesMapToReasons() throws Exception {
        WirecardAcquiringManager manager = new WirecardAcquiringManager(context, api, user, new SyntheticAcceptSDK(), false);
        assertEquals(TransactionError.Reason.FUNDS_OR_CREDIT_LIMIT_EXCEEDED, call(manager, "getReason", "51"));
        assertEquals(TransactionError.Reason.WITHDRAWAL_COUNT_LIMIT_EXCEEDED, call(manager, "getReason", "65"));
        // Other codes, the empty string and null all give no reason.
        for (String noReason : new String[]{"05", "14", "", null}) {
            assertNull(noReason, call(manager, "getReason", noReason));
        }
    }

    @Test
    public void setDelegateReplaysTheLastRecordedState() {
        AcquiringManager manager = AcquiringManager.getManager(context, merchant, MIURA, api, user, false);
        Recorder progress = new Recorder();
        // With no delegate, the state is only recorded; attaching a delegate replays the latest
        // state once.
        manager.setDelegate(null);
        manager.reportTransactionProgress(PROCESSING_WAITING_FOR_PIN);
        manager.setDelegate(progress);
        assertEquals(Collections.singletonList(PROCESSING_WAITING_FOR_PIN), progress.events);

        Recorder verification = new Recorder();
        manager.setDelegate(null);
        manager.requestSignatureVerification(true);
        manager.setDelegate(verification);
        assertEquals(Collections.singletonList("verify"), verification.events);

        Recorder failure = new Recorder();
        manager.setDelegate(null);
        // A failure with no delegate attached is still recorded, so the next delegate hears
        // TRANSACTION_DECLINED.
        manager.onTransactionFailed(new TransactionError(TRANSACTION_DECLINED, "Declined by issuer"));
        manager.setDelegate(failure);
        assertEquals(Collections.singletonList(TRANSACTION_DECLINED), failure.events);
    }
}
