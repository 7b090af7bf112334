/*
 * Parses the reply to a new ride order, keeping the created ride's id when response is "ok".
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

/**
 * Reply to a new ride order.
 */
public class NewServiceResponse {

    public String response = "connection-error";
    /**
     * Stays 0 unless response is "ok" and the reply carries services_id.
     */
    public int services_id;

    public NewServiceResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            if (response.equals("ok")) {
                this.services_id = jsonObject.getInt("services_id");
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
