/*
 * Holds the result fields of one transaction as ten nullable strings, set through setters and read
 * through getters, and lets the object cross process or component boundaries as an Android
 * Parcelable. The nested Status enum pairs each constant with a lowercase code string, but the
 * status field is a plain String, and nothing here converts between the two. Parcelling writes the
 * fields in a fixed order and the Parcel constructor reads them back in that same order.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {

    /**
     * Each constant carries the lowercase code passed to its constructor, for example PROCESSING
     * holds "processing".
     */
    public enum Status {

        APPROVED("approved"),
        DECLINED("declined"),
        NOT_VALID("not_valid"),
        PROCESSING("processing"),
        UNPROCESSABLE("unprocessable");

        String statusCode;

        Status(String statusCode) {
            this.statusCode = statusCode;
        }

        /**
         * Protected on an enum means it can be read from the same package only.
         */
        protected String getStatusCode() {
            return statusCode;
        }

    }

    /**
     * All fields start as null and stay null until a setter or the Parcel constructor fills them.
     */
    private String id;
    private String status;
    private String responseCode;
    private String rrn;
    private String approvalCode;
    private String processingCode;

    private String cardMaskedPan;
    private String cardHolderName;
    private String cardAppName;
    private String cardAppId;

    /**
     * Needed alongside the Parcel constructor so callers can build an empty instance and fill it
     * field by field.
     */
    public Transaction() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getProcessingCode() {
        return processingCode;
    }

    public void setProcessingCode(String processingCode) {
        this.processingCode = processingCode;
    }

    public String getCardMaskedPan() {
        return cardMaskedPan;
    }

    public void setCardMaskedPan(String cardMaskedPan) {
        this.cardMaskedPan = cardMaskedPan;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardAppName() {
        return cardAppName;
    }

    public void setCardAppName(String cardAppName) {
        this.cardAppName = cardAppName;
    }

    public String getCardAppId() {
        return cardAppId;
    }

    public void setCardAppId(String cardAppId) {
        this.cardAppId = cardAppId;
    }

    /**
     * Parcelable
     */
    @Override
    public int describeContents() {
        // Zero signals that the parcelled data holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (alphabetical by getter) is the wire format, so it must match the read
        // order in the Parcel constructor exactly; a field added to one and not the other shifts
        // every later value into the wrong field.
        dest.writeString(this.getApprovalCode());
        dest.writeString(this.getCardAppId());
        dest.writeString(this.getCardAppName());
        dest.writeString(this.getCardHolderName());
        dest.writeString(this.getCardMaskedPan());
        dest.writeString(this.getId());
        dest.writeString(this.getProcessingCode());
        dest.writeString(this.getResponseCode());
        dest.writeString(this.getRrn());
        dest.writeString(this.getStatus());
    }

    /**
     * Android locates this static field by name to rebuild Transaction objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    /**
     * Reads back in the same order writeToParcel wrote; writeString and readString carry null
     * through, so unset fields stay null after the round trip.
     */
    protected Transaction(Parcel parcel) {
        this.setApprovalCode(parcel.readString());
        this.setCardAppId(parcel.readString());
        this.setCardAppName(parcel.readString());
        this.setCardHolderName(parcel.readString());
        this.setCardMaskedPan(parcel.readString());
        this.setId(parcel.readString());
        this.setProcessingCode(parcel.readString());
        this.setResponseCode(parcel.readString());
        this.setRrn(parcel.readString());
        this.setStatus(parcel.readString());
    }


}
