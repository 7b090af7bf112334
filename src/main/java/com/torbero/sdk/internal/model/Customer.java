/*
 * Builds a payment's customer through create() and setters, with the postal address nested as an
 * Address, and makes both parcelable. The constructor is private, so create() is the only public
 * way to get a new, empty instance. No getters are defined.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The customer sent with a payment, sent as "customer" beside the payment.
 */
public class Customer implements Parcelable {

    private String fullName;
    private String phone;
    private String email;
    private Address physicalAddress;

    public static Customer create() {
        return new Customer();
    }

    private Customer() {
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhysicalAddress(Address physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    protected Customer(Parcel in) {
        fullName = in.readString();
        phone = in.readString();
        email = in.readString();
        // Address's class loader lets readParcelable find Address.CREATOR; a null address comes
        // back as null, as writeParcelable wrote it.
        physicalAddress = in.readParcelable(Address.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeString(phone);
        dest.writeString(email);
        // Writes the address together with its class name so the reading side can find its
        // CREATOR; flags are passed on unchanged.
        dest.writeParcelable(physicalAddress, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel in) {
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };
}
