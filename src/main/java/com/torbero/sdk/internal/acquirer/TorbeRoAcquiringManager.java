/*
 * Runs card-present charges, refunds and captures through a Miura card reader and reports the
 * outcome through the inherited AcquiringManager hooks. connectToReader builds the reader for the
 * device type, sets up its gateway connection with a key store loaded from raw resources, and
 * connects; the reader is held in miuraDevice, which every later step checks for null. Each
 * card-present hook goes through connectToReaderAndChargeAmount, which converts the amount,
 * currency, entry mode and transaction type and starts the reader with a listener. Every listener
 * callback is posted to the main handler, where reader status strings become progress steps, error
 * values, beeps or a signature request. Signature results, cancellation and disconnection are
 * forwarded to the same reader, and cancellation and disconnection then drop it.
 */
package com.torbero.sdk.internal.acquirer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.CardReaderDevice;
import com.torbero.sdk.R;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.Logger;
import com.miurasystems.mpi.MiuraCardReader;
import com.miurasystems.mpi.error.DeviceNotFound;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Accepts card payments using TorbeRo payment gateway. It talks to the payment card reader and captures and processes the card data.
 */
public final class TorbeRoAcquiringManager extends AcquiringManager {
    /**
     * Status strings the reader sends through onProgress and onError; they are matched with
     * equals, so a message that differs in any character falls through to the unknown-message
     * branches.
     */
    private static final String INVALID_CARD = "INVALID_CARD";
    private static final String CARD_READER_CONFIGURATION_UPDATE_STARTED = "CARD_READER_CONFIGURATION_UPDATE_STARTED";
    private static final String CARD_READER_RESTARTING = "CARD_READER_RESTARTING";
    private static final String ENTER_CARD_DATA = "ENTER_CARD_DATA";
    private static final String CARD_READER_CONNECTING = "CARD_READER_CONNECTING";
    private static final String CARD_READER_CONFIGURATION_CHECK = "CARD_READER_CONFIGURATION_CHECK";
    private static final String CARD_DATA_READ = "CARD_DATA_READ";
    private static final String TAP_INSERT_OR_SWIPE_CARD = "TAP_INSERT_OR_SWIPE_CARD";
    private static final String INSERT_OR_SWIPE_CARD = "INSERT_OR_SWIPE_CARD";
    private static final String INSERT_CARD = "INSERT_CARD";
    private static final String PIN_ENTRY_STARTED = "PIN_ENTRY_STARTED";
    private static final String PIN_ENTRY_COMPLETED = "PIN_ENTRY_COMPLETED";
    private static final String SEE_CONSUMER_DEVICE = "SEE_CONSUMER_DEVICE";
    private static final String PROMPT_REMOVE_CARD = "PROMPT_REMOVE_CARD";
    private static final String FAILED_TO_COLLECT_SIGNATURE = "FAILED_TO_COLLECT_SIGNATURE";
    private static final String ERROR_CARD_READER_FAILED_TO_CONNECT = "ERROR_CARD_READER_FAILED_TO_CONNECT";
    private static final String ERROR_CARD_READER_DISCONNECTED = "ERROR_CARD_READER_DISCONNECTED";
    private static final String TRANSACTION_VOID = "TRANSACTION_VOID";
    private static final String TRANSACTION_CANCELLED = "TRANSACTION_CANCELLED";
    private static final String TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL = "TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL";
    private static final String UNSUPPORTED_CARD_READ = "UNSUPPORTED_CARD_READ";
    private static final String NETWORK_ERROR = "NETWORK_ERROR";
    private static final String ERROR_PAYMENT_GATEWAY_ERROR = "ERROR_PAYMENT_GATEWAY_ERROR";
    private static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";
    private static final String NOT_AUTHORIZED_KEEP_CARD = "NOT_AUTHORIZED_KEEP_CARD";

    /**
     * Null before connecting, after DeviceNotFound, and after cancelTransaction or
     * disconnectFromReader; every use checks for null first, so a null reader turns later calls
     * into failures or no-ops.
     */
    private MiuraCardReader miuraDevice;
    /**
     * Only used to take the language of the merchant's current locale for the gateway connection.
     */
    private Merchant merchant;

    public TorbeRoAcquiringManager(Context context, ACPrivateAPI api, User user, Merchant merchant) {
        super(context, api, user);
        this.merchant = merchant;
        // Prefix for this acquirer's log output, stored in the inherited field.
        logTag = "[ACPMGW] ";
    }

    @Override
    protected void doChargePaymentAmount(Payment payment, TransactionParams params){
        // All three card-present hooks share one path; the reader operation is picked from
        // params.transactionType, not from which hook was called.
        connectToReaderAndChargeAmount(payment, params);
    }

    @Override
    protected void doCardPresentRefund(Payment payment, TransactionParams params) {
        connectToReaderAndChargeAmount(payment, params);
    }

    @Override
    protected void doCardPresentCapture(Payment payment, TransactionParams params) {
        connectToReaderAndChargeAmount(payment, params);
    }

    @Override
    protected void connectToReader(final CardReaderDevice cardReaderDevice) {
        try {
            // Bluetooth readers are found by name and TCP readers by address and port; any other
            // type throws DeviceNotFound, which the catch below handles by leaving miuraDevice
            // null.
            switch (cardReaderDevice.getType()) {
                case BLUETOOTH:
                    miuraDevice = new MiuraCardReader(cardReaderDevice.getName());
                    break;
                case TCP:
                    miuraDevice = new MiuraCardReader(cardReaderDevice.getAddress(), cardReaderDevice.getPort());
                    break;
                default:
                    throw new DeviceNotFound("Not supporting " + cardReaderDevice.getType() + " device.");
            }
            // The gateway host and port are fixed here; getKeyStore can hand back null or an
            // unloaded store if loading failed, and that value is passed on as it is.
            miuraDevice.setPaymentGatewayConnection(
                    "gateway.example",
                    80,
                    getKeyStore(),
                    merchant.getCurrentLocale().getLanguage(),
                    getAcquirer().getUsername(),
                    getAcquirer().getPassword()
            );
            // Connects only after the gateway settings are in place on the reader.
            miuraDevice.connect();
        } catch (DeviceNotFound e) {
            Logger.ex(Logger.TAG_PAYMENT, "Device not found: ", e);
            out("Could not find a Miura device " + cardReaderDevice.getName() + " of type: " + cardReaderDevice.getType());
            // A null reader makes connectToReaderAndChargeAmount fail the next transaction with
            // CARD_READER_FAILED_TO_CONNECT.
            miuraDevice = null;
        }
    }

    @Override
    protected void disconnectFromReader() {
        // Cancels any payment running on the reader before dropping it; unlike cancelTransaction,
        // the base class is not told.
        if (miuraDevice != null) {
            miuraDevice.cancelPayment();
            miuraDevice = null;
        }
    }

    private void connectToReaderAndChargeAmount(final Payment payment, final TransactionParams params) {
        // An unmapped type fails the transaction with GENERAL_ERROR before any progress is
        // reported or the reader is touched.
        final MiuraCardReader.TransactionType readerTransactionType = getTransactionType(params.transactionType);

        if (readerTransactionType == null) {
            out("Invalid transaction type " + params.transactionType);
            onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, "Invalid transaction type: " + params.transactionType));
            return;
        }

        // Used only in the failure message when no reader is connected.
        final String description = params.cardReaderDevice.getName();
        final long isoNumericCurrencyCode = params.currency.getNumber();
        // A null entry mode is sent as 0, the same code getCardEntryMode gives any mode other than
        // MOTO or ManualEntry.
        final int cardEntryMode = params.cardEntryMode != null
                ? getCardEntryMode(params.cardEntryMode)
                : 0;

        // Scales by a fixed 100 whatever the currency: 12.34 becomes 1234, while 12.345 gives
        // 1234.5, so longValueExact throws ArithmeticException; a result outside the long range
        // throws as well.
        long amountInMinorUnits = params.amount.multiply(new BigDecimal(100)).longValueExact();
        // Reported before the reader null check, so even a failed connection first shows
        // CONNECTING_TO_READER.
        reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER);

        if (miuraDevice != null) {
            // Each callback below posts its work to the main handler, so logging, the inherited
            // hooks and progress reporting run on the main thread whichever thread the reader
            // calls back on.
            miuraDevice.chargeAmount(amountInMinorUnits,
                    isoNumericCurrencyCode,
                    payment.getId(),
                    payment.getOriginalPaymentId(),
                    params.installmentsCount,
                    readerTransactionType,
                    cardEntryMode,
                    new MiuraCardReader.CardReaderListener() {
                        @Override
                        public void onSuccess() {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The success is logged before onTransactionSucceeded, so the
                                    // log entry is in place when the base class finishes the
                                    // transaction.
                                    addApplicationLogEntry("Transaction succeeded.");
                                    onTransactionSucceeded();
                                }
                            });
                        }

                        @Override
                        public void onError(final String message) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The raw reader message is logged before mapping, so unknown
                                    // messages are still recorded before they are turned into a
                                    // generic decline.
                                    addApplicationLogEntry(message);
                                    TransactionError e = messageToChargeError(message);
                                    onTransactionFailed(e);
                                }
                            });
                        }

                        @Override
                        public void onProgress(final String message) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    addApplicationLogEntry(message);
                                    // An unsupported card triggers an error beep and is also
                                    // mapped below to waiting for card presentation, so the
                                    // progress goes back to that step.
                                    if (UNSUPPORTED_CARD_READ.equals(message)) {
                                        soundBeep(false);
                                    }
                                    TransactionProgressStep progressStep = messageToProgressStep(message);
                                    // messageToProgressStep returns null for PIN_ENTRY_COMPLETED
                                    // and for unknown messages; those produce no progress report.
                                    if (progressStep != null) {
                                        reportTransactionProgress(progressStep);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignatureRequired() {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    addApplicationLogEntry("Signature requested by the card reader.");
                                    // The result comes back through onCustomerSignatureCollected
                                    // or doOnCustomerSignatureFailedToCollect, which pass it on to
                                    // the reader.
                                    requestCustomerSignature();
                                }
                            });
                        }

                        @Override
                        public void onBeep(final boolean success) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    addApplicationLogEntry((success ? "Success" : "Error") + " beep.");
                                    // Plays the matching sound through soundBeep, which creates
                                    // and releases its own player.
                                    soundBeep(success);
                                }
                            });
                        }
                    });
        } else {
            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, "Cannot connect to " + description));
        }
    }


    @Override
    public void cancelTransaction() {
        // The base class is cancelled first; dropping the reader afterwards turns later signature
        // callbacks into no-ops.
        super.cancelTransaction();
        if (miuraDevice != null) {
            miuraDevice.cancelPayment();
            miuraDevice = null;
        }
    }

    /**
     * Nothing to clear here; the reader reference is dropped in cancelTransaction and
     * disconnectFromReader instead.
     */
    @Override
    protected void cleanup() {

    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public boolean verifySignatureOnTerminal() {
        // Returning false keeps signature verification off the terminal.
        return false;
    }

    @Override
    public void onCustomerSignatureCollected(byte[] signatureData) {
        // Only the COLLECTED flag reaches the reader; signatureData is not passed on, and the
        // result is dropped if the reader has already been released.
        if (miuraDevice != null)
            miuraDevice.onCustomerSignatureCollected(MiuraCardReader.SignatureCollectionResult.COLLECTED);
    }

    @Override
    public void doOnCustomerSignatureFailedToCollect() {
        // Tells the reader that no signature was collected; nothing is sent if the reader has
        // already been released.
        if (miuraDevice != null)
            miuraDevice.onCustomerSignatureCollected(MiuraCardReader.SignatureCollectionResult.NOT_COLLECTED);
    }

    private MiuraCardReader.TransactionType getTransactionType(Sale.TransactionType transactionType) {
        // Maps AUTHORIZATION, PURCHASE, REFUND and CAPTURE to the reader's AUTHORIZE, CHARGE,
        // REFUND and CAPTURE, and any other type to null; a null argument makes the enum switch
        // throw NullPointerException.
        switch (transactionType) {
            case AUTHORIZATION:
                return MiuraCardReader.TransactionType.AUTHORIZE;
            case PURCHASE:
                return MiuraCardReader.TransactionType.CHARGE;
            case REFUND:
                return MiuraCardReader.TransactionType.REFUND;
            case CAPTURE:
                return MiuraCardReader.TransactionType.CAPTURE;
            default:
                return null;
        }
    }

    /**
     * Maps a progress string to a step by exact match; several strings can share one step, and a
     * null result tells the caller to report nothing.
     */
    private TransactionProgressStep messageToProgressStep(String message) {

        // Both the connecting message and the configuration check show as the same connecting
        // step.
        if (CARD_READER_CONNECTING.equals(message) || CARD_READER_CONFIGURATION_CHECK.equals(message)) {
            return TransactionProgressStep.CONNECTING_TO_READER;
        }

        if (CARD_READER_CONFIGURATION_UPDATE_STARTED.equals(message)) {
            return TransactionProgressStep.CONNECTING_TO_READER_UPDATING;
        }
        if (CARD_READER_RESTARTING.equals(message)) {
            return TransactionProgressStep.CONNECTING_TO_READER_WAITING_FOR_READER;
        }
        if (CARD_DATA_READ.equals(message)) {
            return TransactionProgressStep.PROCESSING;
        }
        // Four card prompts, including the unsupported-card message, collapse into the single
        // waiting-for-card step.
        if (TAP_INSERT_OR_SWIPE_CARD.equals(message) || INSERT_OR_SWIPE_CARD.equals(message) || INSERT_CARD.equals(message) || UNSUPPORTED_CARD_READ.equals(message)) {
            return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
        }
        if (PIN_ENTRY_STARTED.equals(message)) {
            return TransactionProgressStep.PROCESSING_WAITING_FOR_PIN;
        }
        if (SEE_CONSUMER_DEVICE.equals(message)) {
            return TransactionProgressStep.PROCESSING_WAITING_SEE_CONSUMER_DEVICE;
        }
        if (PROMPT_REMOVE_CARD.equals(message)) {
            return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_REMOVAL;
        }
        if (ENTER_CARD_DATA.equals(message)) {
            return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_DATA;
        }
        // A known message with no matching step, so it returns null without the error log that
        // unknown messages get.
        if (PIN_ENTRY_COMPLETED.equals(message)) {
            return null;
        }
        Logger.e(Logger.TAG_PAYMENT, "Invalid progress step: " + message);
        return null;
    }

    private void soundBeep(boolean success) {
        // Picks the success or error sound from the raw resources.
        int sound = success ? R.raw.beep_success : R.raw.beep_error;
        // Each beep gets a new player from create, which also prepares it, so start can follow
        // straight away.
        final MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), sound);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.start(); // no need to call prepare(); create() does that for you


        // The completion listener resets and releases this beep's own player once playback ends,
        // so players don't pile up across beeps.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        });
    }

    /**
     * Known reader error strings map to a TransactionError with a null detail; any other string
     * becomes a TRANSACTION_DECLINED that carries the raw message.
     */
    private TransactionError messageToChargeError(String message) {
        if (ERROR_CARD_READER_FAILED_TO_CONNECT.equals(message)) {
            return new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, null);
        }
        if (ERROR_CARD_READER_DISCONNECTED.equals(message)) {
            return new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null);
        }
        if (ERROR_PAYMENT_GATEWAY_ERROR.equals(message)) {
            return new TransactionError(TransactionError.Error.PAYMENT_GATEWAY_ERROR, null);
        }
        if (NETWORK_ERROR.equals(message)) {
            return new TransactionError(TransactionError.Error.NETWORK_ERROR, null);
        }
        if (TRANSACTION_VOID.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_VOID, null);
        }
        // Both cancellation variants, from the host or on the terminal, map to
        // TRANSACTION_CANCELLED.
        if (TRANSACTION_CANCELLED.equals(message) || TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, null);
        }

        if (FAILED_TO_COLLECT_SIGNATURE.equals(message)) {
            return new TransactionError(TransactionError.Error.SIGNATURE_ERROR, null);
        }
        // A plain decline carries no reason, unlike INVALID_CARD below.
        if (NOT_AUTHORIZED.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, null);
        }
        // Same error as a plain decline, but with the INVALID_OR_EXPIRED_CARD reason attached.
        if (INVALID_CARD.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, TransactionError.Reason.INVALID_OR_EXPIRED_CARD, null);
        }
        // A separate error value that keeps the keep-card outcome apart from a plain decline.
        if (NOT_AUTHORIZED_KEEP_CARD.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED_KEEP_CARD, null);
        }
        // Unknown messages are logged as errors and then treated as a decline, never as success.
        Logger.e(Logger.TAG_PAYMENT, "Invalid error message: " + message);
        return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, message);
    }

    /**
     * Loads a BKS key store from a raw resource. If getInstance fails, the result is null; if only
     * load fails, the unloaded instance is returned. In both cases the exception is only logged,
     * so the caller never sees it.
     */
    private KeyStore getKeyStore(){
        //On API 17+ the newer .bks key store is used, otherwise the old v1 one.
        int bksCertResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? R.raw.torbero_pg : R.raw.torbero_pg_v1;
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("BKS");
            ks.load(getContext().getResources().openRawResource(bksCertResId), "PASSWORD".toCharArray());
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Logger.ex(Logger.TAG_PAYMENT, "TLS key store initialization failed: ", e);
        }
        return ks;
    }

    /**
     * Gives the integer code sent to chargeAmount: MOTO is 1, ManualEntry is 2, and any other mode
     * is 0.
     */
    private int getCardEntryMode(CardEntryMode cardEntryMode){
        switch (cardEntryMode){
            case MOTO:
                return 1;
            case ManualEntry:
                return 2;
            default:
                return 0;
        }
    }

}
