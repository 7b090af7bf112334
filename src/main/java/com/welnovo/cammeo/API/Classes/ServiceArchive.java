/*
 * Holds one past service record and converts it to and from JSON. ParseJSON fills the fields from
 * the JSON keys and turns 0/1 ints into booleans. ToJSON writes the same 24 keys back with the
 * booleans as 1/0, so a record written by ToJSON can be read again by ParseJSON.
 */
package com.welnovo.cammeo.API.Classes;

import android.util.Log;

import org.json.JSONObject;

public class ServiceArchive {
    public int services_id;
    public int countries_groups_id;
    public boolean rated;
    public boolean finished;
    public double price;
    public String from_address, from_house_no, from_city, currency, to_address, to_house_no, to_city;
    /**
     * The date and time values are kept as the strings received; nothing here parses or checks
     * their format.
     */
    public String time_service_end;
    public String time_service_start;
    public String date_service_end;
    public String datetime_service_end;
    public String worker;
    public boolean corporate_account;
    public double distance;
    public String payment_method;
    public String static_map_url;
    public String datetime_service_start;
    public int car_number;
    public int rating;

    /**
     * Reads the keys in the order below. A missing or mistyped key logs its message and skips
     * every later key, which keeps its previous value. This is returned in either case, so a
     * partly filled record looks the same to callers as a complete one.
     */
    public ServiceArchive ParseJSON(JSONObject data) {
        try {
            this.services_id = data.getInt("services_id");
            this.countries_groups_id = data.getInt("countries_groups_id");
            // Only 1 counts as true; 0, 2 or -1 all give false. The same rule applies to finished
            // and corporate_account.
            this.rated = data.getInt("rated") == 1;
            this.finished = data.getInt("finished") == 1;
            this.price = data.getDouble("price");
            this.from_address = data.getString("from_address");
            this.from_house_no = data.getString("from_house_no");
            this.from_city = data.getString("from_city");
            this.to_address = data.getString("to_address");
            this.to_house_no = data.getString("to_house_no");
            this.to_city = data.getString("to_city");
            this.currency = data.getString("currency");
            this.time_service_end = data.getString("time_service_end");
            this.time_service_start = data.getString("time_service_start");
            this.date_service_end = data.getString("date_service_end");
            this.datetime_service_end = data.getString("datetime_service_end");
            this.worker = data.getString("worker");
            this.corporate_account = data.getInt("corporate_account") == 1;
            this.distance = data.getDouble("distance");
            this.payment_method = data.getString("payment_method");
            this.static_map_url = data.getString("static_map_url");
            this.datetime_service_start = data.getString("datetime_service_start");
            this.car_number = data.getInt("car_number");
            this.rating = data.getInt("rating");
        } catch (Exception e) {
            Log.e("CammeoAPI", "Service " + e.getMessage());
        }
        return this;
    }

    /**
     * Booleans are written back as 1/0 to match what ParseJSON expects. JSONObject.put drops a key
     * whose value is null, so a record with a null string field produces JSON that ParseJSON
     * cannot read past that key.
     */
    public JSONObject ToJSON() {
        try {
            return new JSONObject()
                    .put("services_id", this.services_id)
                    .put("countries_groups_id", this.countries_groups_id)
                    .put("rated", rated ? 1 : 0)
                    .put("finished", finished ? 1 : 0)
                    .put("price", this.price)
                    .put("from_address", this.from_address)
                    .put("from_house_no", this.from_house_no)
                    .put("from_city", this.from_city)
                    .put("currency", this.currency)
                    .put("to_address", this.to_address)
                    .put("to_house_no", this.to_house_no)
                    .put("to_city", this.to_city)
                    .put("datetime_service_end", this.datetime_service_end)
                    .put("date_service_end", this.date_service_end)
                    .put("time_service_end", this.time_service_end)
                    .put("time_service_start", this.time_service_start)
                    .put("worker", this.worker)
                    .put("distance", this.distance)
                    .put("rating", this.rating)
                    .put("corporate_account", this.corporate_account ? 1 : 0)
                    .put("payment_method", this.payment_method)
                    .put("static_map_url", this.static_map_url)
                    .put("datetime_service_start", this.datetime_service_start)
                    .put("car_number", this.car_number);
        } catch (Exception ee) {
            // A NaN or infinite price or distance makes put throw, and null is then returned, so
            // callers must check the result.
            return null;
        }
    }
}
