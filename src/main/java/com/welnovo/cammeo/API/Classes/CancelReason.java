/*
 * Parses one cancellation reason from server JSON; if id is missing, reason stays null as well.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class CancelReason {

    public int id;
    public String reason;

    public CancelReason ParseJSON(JSONObject data) {
        try {
            this.id = data.getInt("id");
            this.reason = data.getString("reason");
        } catch (Exception e) {
        }
        return this;
    }
}
