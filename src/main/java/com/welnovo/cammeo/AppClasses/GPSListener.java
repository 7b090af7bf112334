/*
 * Tracks the device position through the Play services fused location provider, while letting the
 * app pin a hand-picked point in its place. The constructor builds and connects the client;
 * onConnected then asks for high-accuracy fixes. Each fix lands in location_gps and, unless a
 * manual point is set, also in location, which getLastKnownLocation returns. setLocation turns
 * manual mode on and refreshGPSLocation turns it off again. OnPause and RegisterGPSProvider stop
 * and restart updates around pauses, while UnRegisterGpsProvider also disconnects.
 */
package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class GPSListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient googleApiClient;
    private Location location;
    private Location location_gps;
    private LocationRequest locationRequest;

    private Context context;

    /**
     * True after setLocation; while it is set, new fixes update location_gps but leave location
     * alone.
     */
    private boolean manual = false;

    public GPSListener(Context context) {
        this.context = context;

        googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        locationRequest = new LocationRequest();

        // Starts at 500 ms to get a first fix quickly; onLocationChanged widens this to 5000 ms.
        locationRequest.setInterval(500);
        locationRequest.setFastestInterval(500);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        googleApiClient.connect();
    }

    public void setLocation(LatLng latLng) {
        if(location == null) {
            // With no fix yet, a new GPS-provider Location is made; a null latLng leaves it at
            // latitude and longitude zero.
            location = new Location(LocationManager.GPS_PROVIDER);
            if (latLng != null) {
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
            }
        } else {
            // A copy, so the last fused fix that it may be stays as it came.
            location = new Location(location);
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
        }
        manual = true;
    }

    public Location getLastKnownLocation() {
        return location;
    }

    public void refreshGPSLocation() {
        // Falls back to the latest fused fix; if none has arrived yet, location keeps the manual
        // point.
        if(location_gps != null)
            location = location_gps;
        manual = false;
    }

    public void RegisterGPSProvider() {
        if (googleApiClient != null && !(googleApiClient.isConnected())) {
            // Reconnecting fires onConnected, which requests updates again.
            googleApiClient.connect();
        }
    }

    public boolean isGpsEnabled() {

        // Starts true, so a failed lookup reports location as on; either the GPS or the network
        // provider being on counts.
        boolean gps_enabled = true;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled;
    }

    public void OnPause() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    public void UnRegisterGpsProvider() {
        OnPause();
        // Updates are removed before disconnecting, because OnPause only removes them while the
        // client is still connected.
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestLocationUpdates();
    }

    public void requestLocationUpdates() {
        try {
            // Without location permission this throws SecurityException, which is swallowed, so no
            // updates arrive.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException exp) {
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        this.location_gps = location;
        if(!manual)
            this.location = location;
        if (locationRequest != null) {
            // The same request object is passed to later requestLocationUpdates calls, so
            // reconnects ask for fixes every 5000 ms.
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(5000);
        }
    }
}
