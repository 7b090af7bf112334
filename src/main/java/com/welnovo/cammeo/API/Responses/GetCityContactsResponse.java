/*
 * Parses a service area's contact email, phone number and group id, read only when response is
 * "ok".
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

/**
 * Contacts of the passenger's service area.
 */
public class GetCityContactsResponse {

    public String response = "connection-error";
    public String email;
    public String phone_number;
    public int countries_groups_id;

    public GetCityContactsResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            // The three fields are read in this order. If email is missing, phone_number stays
            // null and countries_groups_id stays 0.
            if (response.equals("ok")) {
                this.email = jsonObject.getString("email");
                this.phone_number = jsonObject.getString("phone_number");
                this.countries_groups_id = jsonObject.getInt("countries_groups_id");
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
