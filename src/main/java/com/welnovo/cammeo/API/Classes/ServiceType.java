package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * A service type offered where the passenger stands (GetAvailableCarsResponse "service_types").
 */
public class ServiceType {

    public int id;
    public String name;

    public ServiceType ParseJSON(JSONObject data) {
        try {
            this.id = data.getInt("id");
            // The server's key is "service_name", not "name"; a missing key leaves name null.
            this.name = data.getString("service_name");
        } catch (Exception e) {
        }
        return this;
    }
}
