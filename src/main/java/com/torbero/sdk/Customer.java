/*
 * Holds a customer's name, contact details and postal address as seven plain strings filled
 * through setters, and lets the object travel between Android components as a Parcelable. The
 * Parcel constructor reads the strings in exactly the order writeToParcel writes them, and CREATOR
 * is how Android rebuilds the object on the receiving side.
 */
package com.torbero.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The customer whose card is stored through the vault: name, contact and postal address.
 */
public class Customer implements Parcelable {

    /**
     * Every field may stay null; writeString and readString carry a null through a parcel as null.
     */
    private String fullName;
    private String phone;
    private String email;
    private String address;
    private String city;
    private String postalCode;
    private String country;

    public Customer() {
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Reads the seven strings in the same order writeToParcel writes them; adding, removing or
     * reordering a field in one method but not the other shifts every later value into the wrong
     * field.
     */
    protected Customer(Parcel in) {
        fullName = in.readString();
        phone = in.readString();
        email = in.readString();
        address = in.readString();
        city = in.readString();
        postalCode = in.readString();
        country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(postalCode);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this static field by its name CREATOR to rebuild instances; newArray only
     * allocates an array of the given size, filled with nulls.
     */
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
