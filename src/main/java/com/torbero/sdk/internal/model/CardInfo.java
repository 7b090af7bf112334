/*
 * Holds the card details of a payment as read-only strings and can be parcelled. It has no setters
 * and no public constructor, so its values come from a parcel or from code that sets private
 * fields by reflection.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The card a payment was made with, as the server reports it.
 */
public class CardInfo implements Parcelable {

    private String cardholderName;
    private String digits;
    private String type;
    private String typeName;

    public String getCardholderName() {
        return cardholderName;
    }

    public String getDigits() {
        return digits;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * The order here must match writeToParcel: cardholderName, digits, type, typeName.
     */
    protected CardInfo(Parcel in) {
        cardholderName = in.readString();
        digits = in.readString();
        type = in.readString();
        typeName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardholderName);
        dest.writeString(digits);
        dest.writeString(type);
        dest.writeString(typeName);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            return new CardInfo(in);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };
}
