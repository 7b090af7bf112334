package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * The service area (countries group) the passenger is in.
 */
public class CurrentGroup {

    public int countries_groups_id;

    public CurrentGroup ParseJSON(JSONObject data) {
        try {
            // Stays 0 when the key is missing or not a number.
            this.countries_groups_id = data.getInt("countries_groups_id");
        } catch (Exception e) {
        }
        return this;
    }
}
