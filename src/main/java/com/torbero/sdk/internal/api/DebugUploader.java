/*
 * Produces a debug-log upload request from payment details and log texts, for the caller to send.
 */
package com.torbero.sdk.internal.api;

import com.android.volleyex.Request;

public interface DebugUploader {
    Request<?> createDebugLogRequest(String paymentId, String orderId, String applicationLog, String terminalLog, String printLog, String paymentType, String createdAt);
}
