/*
 * Holds the four parts of a postal address, set one at a time, and carries them across Android
 * components as a Parcelable. No getters are defined.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer's postal address, sent inside the customer of a payment.
 */
public class Address implements Parcelable {

    private String address1;
    private String city;
    private String postalCode;
    private String country;

    public Address() {
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Reads address1, city, postalCode and country in the same order writeToParcel writes them; a
     * change to one order must be made in the other too.
     */
    protected Address(Parcel in) {
        address1 = in.readString();
        city = in.readString();
        postalCode = in.readString();
        country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address1);
        dest.writeString(city);
        dest.writeString(postalCode);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild an Address, and Customer's readParcelable
     * relies on it for the nested address.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
