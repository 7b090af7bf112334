/*
 * Collects the parts of a ride order while it is being built: pickup, destinations, service and
 * payment options, and price. Clear resets the holder so it can be reused, and getDestinationsJSON
 * serializes the destination list for sending.
 */
package com.welnovo.cammeo.API.Classes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NewServiceHolder {

    /**
     * Single-letter payment codes stored in payment_method. Cash is the default both at
     * construction and after Clear.
     */
    public static final String PAYMENT_METHOD_CASH = "G";
    public static final String PAYMENT_METHOD_CARD = "K";
    public static final String PAYMENT_METHOD_SALDO = "S";
    public static final String PAYMENT_METHOD_CORPORATE = "C";

    public String from_address, from_house_no, from_city;
    public double from_lat, from_lng;
    public List<DestinationAddress> destinations = new ArrayList<>();
    public int countries_groups_id;
    public int partners_id;
    public int services_types_id;
    public int passenger_count;
    public int cards_id;
    public String details;
    public boolean is_order = false;
    public String order_time_arrival = "";
    public String voucher;
    public String payment_method = PAYMENT_METHOD_CASH;
    public double price;

    /**
     * Sets the defaults a new order starts from. These differ from the field initializers:
     * services_types_id becomes 1 and countries_groups_id becomes -1, where a fresh object holds
     * 0, and the strings become empty rather than null.
     */
    public void Clear() {
        from_address = "";
        from_house_no = "";
        from_city = "";
        from_lat = 0.0;
        from_lng = 0.0;
        destinations.clear();
        services_types_id = 1;
        countries_groups_id = -1;
        passenger_count = 1;
        details = "";
        is_order = false;
        order_time_arrival = "";
        partners_id = 0;
        voucher = "";
        cards_id = 0;
        payment_method = PAYMENT_METHOD_CASH;
        price = 0;
    }

    /**
     * Builds a new array on each call, with one entry per destination in list order; an empty list
     * gives an empty array.
     */
    public JSONArray getDestinationsJSON() {
        JSONArray json = new JSONArray();

        for (DestinationAddress dest : destinations) {
            json.put(dest.getJSONObject());
        }

        return json;
    }
}
