package com.torbero.sdk.internal.acquirer;

import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;

/**
 * Represents the interface between acquire side and torbero sdk.
 */
public interface AcquiringManagerDelegate {
    /**
     * Called when the payment is successfully processed.
     * @param paymentId The id of the payment.
     */
    void onTransactionSucceeded(String paymentId);

    /**
     * Called when the payment fails.
     * @param paymentId The id of the payment.
     * @param error Error that causes the payment failure.
     */
    void onTransactionFailed(String paymentId, TransactionError error);

    /**
     * Called when the card reader asks for a customer signature on the payment with this id.
     */
    void onCustomerSignatureRequired(String paymentId);
    void onTransactionProgress(String paymentId, TransactionProgressStep step);
    /**
     * Called when a collected signature has to be checked; the flag is passed through to the
     * implementer unchanged.
     */
    void onSignatureVerificationRequired(String paymentId, boolean declineNonPayingSales);
}
