package com.welnovo.cammeo.ActivityMapPckg;

import android.graphics.Point;

import com.welnovo.cammeo.API.Classes.AvailableCar;
import com.welnovo.cammeo.API.Responses.CalculatePriceResponse;
import com.welnovo.cammeo.ActivityMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * What the map draws: the available cars, and the ride's address markers with its route. Nothing
 * is drawn while the map is not ready.
 */
public class MapObjects {

    private ActivityMap map;
    private List<Marker> carMarkers = new ArrayList<>();
    private List<Marker> addressMarkers = new ArrayList<>();
    private Marker fromAddressMarker;
    private Polyline route;

    public MapObjects(ActivityMap map) {
        this.map = map;
    }

    /**
     * Replaces the car markers with one per car, turned to its bearing.
     */
    public void showAvailableCars(List<AvailableCar> cars) {
        // Old car markers go even while the map is not ready, so no stale cars stay drawn.
        ClearAvailableCars();
        if (map.googleMap == null) {
            return;
        }
        for (AvailableCar car : cars) {
            carMarkers.add(map.googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(car.lat, car.lng))
                    .rotation((float) car.bearing)
                    .flat(true)));
        }
    }

    public void ClearAvailableCars() {
        for (Marker marker : carMarkers) {
            marker.remove();
        }
        carMarkers.clear();
    }

    /**
     * Marks the priced addresses, the first one being the pickup, and draws the route between
     * them.
     */
    public void ShowAddressMarkers(CalculatePriceResponse calculatePriceResponse) {
        ClearAddressMarkers();
        if (map.googleMap == null) {
            return;
        }
        for (CalculatePriceResponse.Address address : calculatePriceResponse.addresses) {
            // Addresses without a location get no marker. The first address that has one becomes
            // the pickup marker.
            if (address.location == null) {
                continue;
            }
            Marker marker = map.googleMap.addMarker(new MarkerOptions().position(address.location)
                    .title(address.street + " " + address.house_no + ", " + address.city));
            // ClearAddressMarkers nulled this field, so only the first marker placed in this call
            // is taken.
            if (fromAddressMarker == null) {
                fromAddressMarker = marker;
            }
            addressMarkers.add(marker);
        }
        // The route is drawn from routePoints even when no address had a location.
        route = map.googleMap.addPolyline(new PolylineOptions().addAll(calculatePriceResponse.routePoints));
    }

    public void ClearAddressMarkers() {
        for (Marker marker : addressMarkers) {
            marker.remove();
        }
        addressMarkers.clear();
        // After a clear, GetFromAddressMarker returns null until new markers are shown.
        fromAddressMarker = null;
        if (route != null) {
            route.remove();
            route = null;
        }
    }

    /**
     * The pickup marker's point on the screen, or null while there is none.
     */
    public Point GetFromAddressMarker() {
        if (fromAddressMarker == null || map.googleMap == null) {
            return null;
        }
        // The screen point changes whenever the camera moves, so callers must ask again after each
        // move.
        return map.googleMap.getProjection().toScreenLocation(fromAddressMarker.getPosition());
    }
}
