/*
 * Turns a price-calculation JSON reply into public fields: a status string, per-service-type
 * prices, the addresses, the route points and an ETA. The field defaults mark a connection error
 * until parsing overwrites them. The lists are filled only when the status is "ok". Any exception
 * ends parsing silently and keeps what was filled so far. The inner Address class parses each
 * address entry the same way.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CalculatePriceResponse {

    /**
     * Stays "connection-error" when the "response" key is missing, because the exception is
     * swallowed.
     */
    public String response = "connection-error";
    public List<CalculatePriceServiceType> serviceTypes = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();
    /**
     * Each "points" entry is an encoded polyline decoded by PolyUtil.decode, and the pieces are
     * joined in array order into one list.
     */
    public List<LatLng> routePoints = new ArrayList<>();
    public String eta = "NA";

    public CalculatePriceResponse ParseJSON(JSONObject jsonObject) {
        try {
            response = jsonObject.getString("response");
            if (response.equals("ok")) {
                // The bound i <= length-1 is the same as i < length, so an empty array adds
                // nothing.
                for(int i = 0; i <= jsonObject.getJSONArray("service_types").length()-1; i++) {
                    serviceTypes.add(new CalculatePriceServiceType().ParseJSON(jsonObject.getJSONArray("service_types").getJSONObject(i)));
                }
                for(int i = 0; i <= jsonObject.getJSONArray("addresses").length()-1; i++) {
                    addresses.add(new Address().ParseJSON(jsonObject.getJSONArray("addresses").getJSONObject(i)));
                }
                for(int i = 0; i <= jsonObject.getJSONArray("points").length()-1; i++) {
                    routePoints.addAll(PolyUtil.decode(jsonObject.getJSONArray("points").getString(i)));
                }
                // Read last, so an exception in any earlier step leaves eta at "NA".
                eta = jsonObject.getString("eta");
            }
        }
        catch (Exception e) {
        }
        return this;
    }

    /**
     * This is a non-static inner class, so it is created here through the enclosing instance.
     */
    public class Address {

        public String street;
        public String house_no;
        public String city;
        public LatLng location;

        public Address ParseJSON(JSONObject jsonObject) {
            try {
                    street = jsonObject.getString("street");
                    house_no = jsonObject.getString("house_no");
                    city = jsonObject.getString("city");
                    // A missing "geo" object leaves location null while street, house_no and city
                    // are already set.
                    location = new LatLng(jsonObject.getJSONObject("geo").getDouble("lat"), jsonObject.getJSONObject("geo").getDouble("lng"));
            }
            catch (Exception e) {}
            return this;
        }

    }

}
