/*
 * Holds one latitude and longitude pair, both fixed at construction, so the value cannot change
 * after it is built.
 */
package com.torbero.sdk;

/**
 * Where a payment was made.
 */
public class GeoLocation {

    private final double latitude;
    private final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
