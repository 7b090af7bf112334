/*
 * Converts a saved favorite address between server JSON and an object, using the same seven keys
 * both ways so stored JSON reads back.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class FavoriteItem {

    public int id;
    public String favorite_type, street, house_no, city;
    public double lat, lng;

    public FavoriteItem ParseJSON(JSONObject data) {
        // Parsing stops at the first missing or mistyped key, keeping earlier fields and leaving
        // later ones at 0 or null.
        try {
            this.id = data.getInt("id");
            this.favorite_type = data.getString("favorite_type");
            this.street = data.getString("street");
            this.house_no = data.getString("house_no");
            this.city = data.getString("city");
            this.lat = data.getDouble("lat");
            this.lng = data.getDouble("lng");
        } catch (Exception e) {
        }
        return this;
    }

    public JSONObject ToJSON() {
        try {
            // Null text fields are left out of the result, so ParseJSON would stop at that key
            // when reading it back.
            return new JSONObject()
                    .put("id", this.id)
                    .put("favorite_type", this.favorite_type)
                    .put("street", this.street)
                    .put("house_no", this.house_no)
                    .put("city", this.city)
                    .put("lat", this.lat)
                    .put("lng", this.lng);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
