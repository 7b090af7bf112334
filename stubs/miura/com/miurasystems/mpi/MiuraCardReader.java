/*
 * Stand-in for the Miura card reader SDK (a device SDK that no registry serves): only the members
 * the SDK calls. It answers each charge the way a reader with a card presented does: its progress
 * messages in order, a success beep, then success, all from the reader's own thread.
 * cancelPayment ends a running charge with TRANSACTION_CANCELLED.
 */
package com.miurasystems.mpi;

import com.miurasystems.mpi.error.DeviceNotFound;

import java.security.KeyStore;

public class MiuraCardReader {

    public enum TransactionType {
        AUTHORIZE,
        CHARGE,
        REFUND,
        CAPTURE
    }

    public enum SignatureCollectionResult {
        COLLECTED,
        NOT_COLLECTED
    }

    public interface CardReaderListener {
        void onSuccess();

        void onError(String message);

        void onProgress(String message);

        void onSignatureRequired();

        void onBeep(boolean success);
    }

    /** What the reader shows, in order, while a presented card is read and its PIN entered. */
    private static final String[] CARD_PRESENTED_MESSAGES = {
            "CARD_READER_CONNECTING",
            "CARD_READER_CONFIGURATION_CHECK",
            "TAP_INSERT_OR_SWIPE_CARD",
            "CARD_DATA_READ",
            "PIN_ENTRY_STARTED",
            "PIN_ENTRY_COMPLETED",
            "PROMPT_REMOVE_CARD"
    };
    private static final long STEP_MILLIS = 20;

    private final String name;
    private CardReaderListener listener;

    public MiuraCardReader(String bluetoothName) {
        this.name = bluetoothName;
    }

    public MiuraCardReader(String address, int port) {
        this.name = address + ":" + port;
    }

    public void setPaymentGatewayConnection(String host, int port, KeyStore keyStore, String language,
                                            String username, String password) throws DeviceNotFound {
    }

    public void connect() throws DeviceNotFound {
    }

    public void chargeAmount(long amountMinorUnits, long isoNumericCurrency, String paymentId, String originalPaymentId,
                             int installmentsCount, TransactionType type, int cardEntryMode,
                             final CardReaderListener chargeListener) {
        synchronized (this) {
            listener = chargeListener;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String message : CARD_PRESENTED_MESSAGES) {
                    if (!isCharging(chargeListener)) {
                        return;
                    }
                    chargeListener.onProgress(message);
                    try {
                        Thread.sleep(STEP_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                synchronized (MiuraCardReader.this) {
                    if (listener != chargeListener) {
                        return;
                    }
                    listener = null;
                }
                chargeListener.onBeep(true);
                chargeListener.onSuccess();
            }
        }, "miura-" + name).start();
    }

    public void cancelPayment() {
        CardReaderListener cancelled;
        synchronized (this) {
            cancelled = listener;
            listener = null;
        }
        if (cancelled != null) {
            cancelled.onError("TRANSACTION_CANCELLED");
        }
    }

    public void onCustomerSignatureCollected(SignatureCollectionResult result) {
    }

    private synchronized boolean isCharging(CardReaderListener chargeListener) {
        return listener == chargeListener;
    }
}
