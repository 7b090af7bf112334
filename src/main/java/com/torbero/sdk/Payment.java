/*
 * Carries one payment's details as a mutable bean: identifiers, amount and currency, its kind and
 * outcome, how the cardholder confirmed it, card data, where and when it happened, and what is
 * still refundable or capturable. Each field has one plain getter and setter that store and return
 * the value as given, with no checks and no defaults, so every field is null until it is set.
 * Fields do not depend on one another; for example, setting amount leaves refundableAmount and
 * capturableAmount unchanged.
 */
package com.torbero.sdk;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment as the SDK hands it to its users.
 */
public class Payment {

    public enum Type {
        PURCHASE,
        AUTHORIZATION,
        VAULT,
        CAPTURE,
        REFUND
    }

    /**
     * Outcome of the payment; the class accepts any of these values in any order, with no rule on
     * which status may follow which.
     */
    public enum Status {
        PROCESSING,
        APPROVED,
        DECLINED,
        NOT_VALID,
        UNPROCESSABLE,
        VOIDED,
        CANCELLED
    }

    /**
     * How the cardholder confirmed the payment; NONE when not at all or not known.
     */
    public enum AuthorizationType {
        NONE,
        PIN,
        SIGNATURE,
        DEVICE
    }

    private String id;
    /**
     * Amounts use BigDecimal so that decimal money values such as 10.05 keep their exact cents,
     * where a double could hold 10.049999 instead.
     */
    private BigDecimal amount;
    private String currency;
    private String rrn;
    private String mid;
    private String tid;
    private String externalId;
    private String receiptUrl;
    /**
     * type, status and authorizationType start as null, not as a first constant such as PROCESSING
     * or NONE, until their setters are called.
     */
    private Type type;
    private Status status;
    private AuthorizationType authorizationType;
    private String processingCode;
    private String authorizationCode;
    private String paymentCallbackUrl;
    private String cardholderName;
    private String cardDigits;
    private String cardType;
    private String cardTypeName;
    private GeoLocation geo;
    /**
     * The getter and setter pass the caller's Date object itself, not a copy, so the payment and
     * the caller share that object.
     */
    private Date createdAt;
    /**
     * Stored as set, not derived from amount: a payment of 10.00 keeps whatever refundable and
     * capturable values the setters last gave, even 0 or null.
     */
    private BigDecimal refundableAmount;
    private BigDecimal capturableAmount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public AuthorizationType getAuthorizationType() {
        return authorizationType;
    }

    public void setAuthorizationType(AuthorizationType authorizationType) {
        this.authorizationType = authorizationType;
    }

    public String getProcessingCode() {
        return processingCode;
    }

    public void setProcessingCode(String processingCode) {
        this.processingCode = processingCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getPaymentCallbackUrl() {
        return paymentCallbackUrl;
    }

    public void setPaymentCallbackUrl(String paymentCallbackUrl) {
        this.paymentCallbackUrl = paymentCallbackUrl;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getCardDigits() {
        return cardDigits;
    }

    public void setCardDigits(String cardDigits) {
        this.cardDigits = cardDigits;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public GeoLocation getGeo() {
        return geo;
    }

    public void setGeo(GeoLocation geo) {
        this.geo = geo;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public BigDecimal getRefundableAmount() {
        return refundableAmount;
    }

    public void setRefundableAmount(BigDecimal refundableAmount) {
        this.refundableAmount = refundableAmount;
    }

    public BigDecimal getCapturableAmount() {
        return capturableAmount;
    }

    public void setCapturableAmount(BigDecimal capturableAmount) {
        this.capturableAmount = capturableAmount;
    }
}
