/*
 * Parses the cancel reasons reply, filling reasons from the "reasons" array only when response is
 * "ok".
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CancelReason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reasons a passenger can give for a cancelled ride.
 */
public class GetCancelReasonsResponse {

    /**
     * Stays "connection-error" when no response key can be read, as with a null or empty object.
     */
    public String response = "connection-error";
    public List<CancelReason> reasons = new ArrayList<>();

    public GetCancelReasonsResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            if (response.equals("ok")) {
                // The list keeps the reply's order. The cancel screen relies on this to map a
                // tapped row back to its reason.
                for (int i = 0; i < jsonObject.getJSONArray("reasons").length(); i++) {
                    this.reasons.add(new CancelReason().ParseJSON(jsonObject.getJSONArray("reasons").getJSONObject(i)));
                }
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
