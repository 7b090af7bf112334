/*
 * Holds one service type's price quote, parsed from a JSON object, plus a drawable chosen from its
 * id. ParseJSON reads some keys from a nested "price" object and others from the top level, in a
 * fixed order. The first failure logs its message and skips every later key, so those fields keep
 * their previous values.
 */
package com.welnovo.cammeo.API.Classes;

import android.util.Log;

import com.welnovo.cammeo.R;

import org.json.JSONObject;

public class CalculatePriceServiceType {

    public int id;
    public String name, currency, eta;
    public double
            price,
            start_trip,
            price_per_minute,
            price_min, price_max,
            price_start,
            price_per_km,
            price_w_discount, price_w_discount_max;
    /**
     * Both flags start false, so a parse that fails early reports a non-fixed price with no
     * discount.
     */
    public boolean price_is_fix, discount_applied = false;
    /**
     * Stays 0 if parsing fails before the switch, because the switch runs only after every key has
     * been read.
     */
    public int img_resource;
    public boolean pricing_details_available = false;

    public CalculatePriceServiceType ParseJSON(JSONObject data) {

        try {
            this.id = data.getInt("id");
            this.name = data.getString("service_name");
            // The nested "price" object supplies price, price_max, price_is_fix, the discount
            // values and eta, and it is looked up again for each key.
            this.price = data.getJSONObject("price").getDouble("price");
            this.price_max = data.getJSONObject("price").getDouble("price_max");
            this.price_is_fix = data.getJSONObject("price").getBoolean("price_is_fix");
            this.currency = data.getString("currency");
            // These keys are read from the top level. Note that the JSON key "start_price" feeds
            // price_start, while "start_trip" is a separate key.
            this.price_min = data.getDouble("price_min");
            this.price_per_minute = data.getDouble("price_per_minute");
            this.price_start = data.getDouble("start_price");
            this.start_trip = data.getDouble("start_trip");
            this.price_per_km = data.getDouble("price_per_km");
            this.discount_applied = data.getJSONObject("price").getBoolean("discount_applied");
            this.price_w_discount = data.getJSONObject("price").getDouble("price_w_discount");
            this.price_w_discount_max = data.getJSONObject("price").getDouble("price_w_discount_max");
            this.eta = data.getJSONObject("price").getString("eta");
            // Only the int 1 gives true; 0, 2 or -1 all give false.
            this.pricing_details_available = data.getInt("pricing_details_available") == 1;

            // Ids 1, 2, 3 and 5 have their own drawables. Id 4 and any other id fall to the
            // default, which uses the same image as id 1.
            switch (this.id) {

                case 1:
                    this.img_resource = R.drawable.dacia;
                    break;
                case 2:
                    this.img_resource = R.drawable.talisman;
                    break;
                case 3:
                    this.img_resource = R.drawable.baby;
                    break;
                case 5:
                    this.img_resource = R.drawable.kombi;
                    break;
                default:
                    this.img_resource = R.drawable.dacia;
                    break;
            }
        } catch (Exception e) {
            // Only the exception message is logged, under the "CammeoAPI" tag.
            Log.e("CammeoAPI", "CalculatePriceServiceType: " + e.getMessage());
        }

        return this;
    }

}
