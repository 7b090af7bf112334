package com.torbero.sdk.internal.model;

/**
 * A payment type the merchant accepts.
 */
public class PaymentType {

    /**
     * Read-only to callers: the class offers getters and no setters.
     */
    private String id;
    private String code;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
