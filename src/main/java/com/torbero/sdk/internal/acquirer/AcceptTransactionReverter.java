/*
 * Declares only a nested callback interface that reports how an attempt to reverse or refund a
 * transaction ended, or why neither was possible.
 */
package com.torbero.sdk.internal.acquirer;

public class AcceptTransactionReverter {
    public interface Listener {
        void onReversed();
        void onReverseUnknownError(String error);
        void onRefunded();
        void onRefundUnknownError(String error);
        void onConnectionError();
        void onSessionExpired();
        void onTransactionNotReversibleAndNotRefundable();
    }


}
