/*
 * Lets a signature record pass between Android components as a Parcelable; it holds no fields, so
 * nothing is written or read, and CREATOR rebuilds instances from a Parcel.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The customer's signature of a payment; the image itself is uploaded separately.
 */
public class Signature implements Parcelable {

    public Signature() {
    }

    /**
     * Any field added later must be read here in the order writeToParcel writes it.
     */
    protected Signature(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Signature> CREATOR = new Creator<Signature>() {
        @Override
        public Signature createFromParcel(Parcel in) {
            return new Signature(in);
        }

        @Override
        public Signature[] newArray(int size) {
            return new Signature[size];
        }
    };
}
