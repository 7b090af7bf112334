/*
 * Describes why a card-present transaction failed as an immutable triple of an error, an optional
 * reason and an optional message, and renders the three as one readable line.
 */
package com.torbero.sdk;

/**
 * Why a card-present transaction failed: the error, an optional reason given by the card issuer,
 * and an optional message.
 */
public class TransactionError {

    public enum Error {
        GENERAL_ERROR,
        CARD_READER_FAILED_TO_CONNECT,
        CARD_READER_DISCONNECTED,
        CARD_READER_UPDATE_FAILED,
        NETWORK_ERROR,
        PAYMENT_GATEWAY_ERROR,
        SIGNATURE_ERROR,
        TRANSACTION_CANCELLED,
        TRANSACTION_DECLINED,
        TRANSACTION_DECLINED_KEEP_CARD,
        TRANSACTION_VOID
    }

    public enum Reason {
        INVALID_OR_EXPIRED_CARD,
        FUNDS_OR_CREDIT_LIMIT_EXCEEDED,
        WITHDRAWAL_COUNT_LIMIT_EXCEEDED
    }

    private final Error error;
    private final Reason reason;
    private final String message;

    public TransactionError(Error error, String message) {
        // Passes a null reason, which toString then leaves out.
        this(error, null, message);
    }

    public TransactionError(Error error, Reason reason, String message) {
        this.error = error;
        this.reason = reason;
        this.message = message;
    }

    public Error getError() {
        return error;
    }

    public Reason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, TRANSACTION_DECLINED with a null reason and the message "No funds" gives
        // "TransactionError TRANSACTION_DECLINED: No funds"; a null message also drops the colon
        // part.
        return "TransactionError " + error + (reason != null ? " (" + reason + ")" : "") + (message != null ? ": " + message : "");
    }
}
