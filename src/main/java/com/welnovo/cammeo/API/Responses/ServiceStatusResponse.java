/*
 * Parses the active ride's status, its Service and the driver's ETA, read only when response is
 * "ok".
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.Service;

import org.json.JSONObject;

/**
 * Status of the passenger's active ride; "no-active-service" leaves service null.
 */
public class ServiceStatusResponse {

    public String response = "connection-error";
    public Service service;
    public String eta = "NA";

    public ServiceStatusResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            if (response.equals("ok")) {
                // If "service" is missing, the getter throws before eta is read, so service stays
                // null and eta keeps "NA". Service.ParseJSON swallows its own errors, so a partly
                // filled service is still returned.
                this.service = new Service().ParseJSON(jsonObject.getJSONObject("service"));
                this.eta = jsonObject.getString("eta");
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
