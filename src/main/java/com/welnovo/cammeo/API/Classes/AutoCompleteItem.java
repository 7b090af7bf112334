/*
 * Fills one address search result from a server JSON object, reading nine keys in a fixed order.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * One address search result; favorites are turned into these with type "favorite".
 */
public class AutoCompleteItem {

    public int id;
    public String type, display_name, street, house_no, city;
    public int poi_type;
    public double lat, lng;

    public AutoCompleteItem ParseJSON(JSONObject data) {
        // The first missing or mistyped key ends parsing: earlier fields keep their values, and
        // later ones stay 0 or null.
        try {
            this.id = data.getInt("id");
            this.type = data.getString("type");
            this.display_name = data.getString("display_name");
            this.street = data.getString("street");
            this.house_no = data.getString("house_no");
            this.city = data.getString("city");
            this.poi_type = data.getInt("poi_type");
            this.lat = data.getDouble("lat");
            this.lng = data.getDouble("lng");
        } catch (Exception e) {
        }
        // Returns this for one-expression use.
        return this;
    }
}
