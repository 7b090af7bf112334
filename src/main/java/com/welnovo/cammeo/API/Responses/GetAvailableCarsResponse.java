/*
 * Parses the available-cars reply into its status, a street address, service types, nearby cars,
 * an optional country group, a currency and a refresh interval. Values are read in order inside
 * one try block. An exception keeps the defaults for every field not yet reached, and lists stay
 * partly filled. Nothing after the status is read unless it equals "ok".
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.AvailableCar;
import com.welnovo.cammeo.API.Classes.CurrentGroup;
import com.welnovo.cammeo.API.Classes.ServiceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetAvailableCarsResponse {

    public String response = "connection-error";
    public String street = "";
    public String house_no = "";
    public String city = "";
    public List<ServiceType> serviceTypes = new ArrayList<>();
    public List<AvailableCar> availableCars = new ArrayList<>();
    public String currency;
    /**
     * Keeps 1000 when the reply is not "ok" or parsing fails before "refresh_interval" is read.
     */
    public int refreshInterval = 1000;
    public CurrentGroup currentGroup;

    public GetAvailableCarsResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            if (response.equals("ok")) {
                street = jsonObject.getString("street");
                house_no = jsonObject.getString("house_no");
                city = jsonObject.getString("city");
                for(int i = 0; i <= jsonObject.getJSONArray("service_types").length()-1; i++) {
                    this.serviceTypes.add(new ServiceType().ParseJSON(jsonObject.getJSONArray("service_types").getJSONObject(i)));
                }
                for(int i = 0; i <= jsonObject.getJSONArray("cars").length()-1; i++) {
                    this.availableCars.add(new AvailableCar().ParseJSON(jsonObject.getJSONArray("cars").getJSONObject(i)));
                }

                // isNull is true for a missing key and for JSON null alike, so currentGroup stays
                // null then. MapBottomBanner checks for that null before logging banner clicks.
                if (!jsonObject.isNull("countries_group")) {
                    this.currentGroup = new CurrentGroup().ParseJSON(jsonObject.getJSONObject("countries_group"));
                }
                // These are read after both lists, so a bad car or service entry leaves currency
                // null and refreshInterval at its default.
                currency = jsonObject.getString("currency");
                refreshInterval = jsonObject.getInt("refresh_interval");

            }
        }
        catch (Exception e) {
        }
        return this;
    }



}
