/*
 * Holds one trip destination and turns it into the JSON object the server expects for it.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * One destination of the trip being built, sent in NewServiceHolder.getDestinationsJSON().
 */
public class DestinationAddress {

    public String address, house_no, city;
    public double lat, lng;

    public DestinationAddress(String address, String house_no, String city, double lat, double lng) {
        this.address = address;
        this.house_no = house_no;
        this.city = city;
        this.lat = lat;
        this.lng = lng;
    }

    public JSONObject getJSONObject() {
        try {
            // put throws JSONException for a NaN or infinite lat or lng, which ends in the empty
            // object below; a null text field is just left out.
            return new JSONObject()
                    .put("address", this.address)
                    .put("house_no", this.house_no)
                    .put("city", this.city)
                    .put("lat", this.lat)
                    .put("lng", this.lng);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
