/*
 * Parses the list of users a card is shared with, filling users only when response is "ok".
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CardUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Users a card is shared with.
 */
public class GetCardUsersResponse {

    public String response = "connection-error";
    public List<CardUser> users = new ArrayList<>();

    public GetCardUsersResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            // Any other response value leaves users empty. Check response before treating an empty
            // list as meaning no shared users.
            if (response.equals("ok")) {
                for (int i = 0; i < jsonObject.getJSONArray("users").length(); i++) {
                    this.users.add(new CardUser().ParseJSON(jsonObject.getJSONArray("users").getJSONObject(i)));
                }
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
