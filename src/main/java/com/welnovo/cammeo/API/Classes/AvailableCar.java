/*
 * Reads a free car's position and bearing from server JSON; the first missing key leaves it and
 * later fields at 0.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * A free car near the passenger (GetAvailableCarsResponse "cars").
 */
public class AvailableCar {

    public double lat, lng, bearing;

    public AvailableCar ParseJSON(JSONObject data) {
        try {
            this.lat = data.getDouble("lat");
            this.lng = data.getDouble("lng");
            this.bearing = data.getDouble("bearing");
        } catch (Exception e) {
        }
        return this;
    }
}
