package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

/**
 * Reply to a phone number check; user_id is filled when the number belongs to a user.
 */
public class PhoneNumberValidationResponse {

    public String response = "connection-error";
    public String user_id;

    public PhoneNumberValidationResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            if (response.equals("ok")) {
                // user_id stays null for any other response, or when "ok" comes without it.
                this.user_id = jsonObject.getString("user_id");
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
