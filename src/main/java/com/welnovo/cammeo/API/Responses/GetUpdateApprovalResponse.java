package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

/**
 * Reply to accepting or declining a driver's update; a failed request keeps "connection-timeout".
 */
public class GetUpdateApprovalResponse {

    /**
     * Unlike the other replies its default is "connection-timeout", so callers must check for that
     * value.
     */
    public String response = "connection-timeout";

    public GetUpdateApprovalResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
        }
        catch (Exception e) {
        }
        return this;
    }

}
