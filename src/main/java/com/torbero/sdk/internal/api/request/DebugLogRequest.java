/*
 * Wraps one DebugLog so that it sits under a single key in the upload body. The inner fields are
 * public and have no setters, so callers assign them directly.
 */
package com.torbero.sdk.internal.api.request;

import java.util.Date;

/**
 * Body of a debug log upload: {"debugLog": ...}.
 */
public class DebugLogRequest {

    private final DebugLog debugLog;

    public DebugLogRequest(DebugLog debugLog) {
        this.debugLog = debugLog;
    }

    public static class DebugLog {
        public String paymentId;
        public String orderId;
        public String applicationLog;
        public String terminalLog;
        public String printLog;
        public String paymentType;
        public Date createdAt;
    }
}
