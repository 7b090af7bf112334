package com.torbero.sdk.internal.api;

import com.torbero.sdk.internal.model.Payment;

/**
 * Body of a payment creation without a customer: {"payment": ...}.
 */
public class PaymentRequest {

    /**
     * Its name is the JSON key "payment", so renaming it changes the body.
     */
    private final Payment payment;

    public PaymentRequest(Payment payment) {
        this.payment = payment;
    }
}
