/*
 * Holds a payment's latitude and longitude in parcelable form, and exportGeo converts them into
 * the public GeoLocation.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbero.sdk.GeoLocation;

/**
 * Where a payment was made.
 */
public class Geo implements Parcelable {

    private double latitude;
    private double longitude;

    /**
     * Builds a new GeoLocation on each call, so nothing done with the result changes this Geo.
     */
    public GeoLocation exportGeo() {
        return new GeoLocation(latitude, longitude);
    }

    protected Geo(Parcel in) {
        // The doubles are read in the order they were written, latitude first; swapping the two
        // lines would silently swap the coordinates.
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Geo> CREATOR = new Creator<Geo>() {
        @Override
        public Geo createFromParcel(Parcel in) {
            return new Geo(in);
        }

        @Override
        public Geo[] newArray(int size) {
            return new Geo[size];
        }
    };
}
