/*
 * Maps a card's user to and from server JSON with the same three keys both ways, so ToJSON output
 * parses back unchanged.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * A user a card is shared with.
 */
public class CardUser {

    public String first_name, last_name, phone_number;

    public CardUser ParseJSON(JSONObject data) {
        try {
            this.first_name = data.getString("first_name");
            this.last_name = data.getString("last_name");
            this.phone_number = data.getString("phone_number");
        } catch (Exception e) {
        }
        return this;
    }

    public JSONObject ToJSON() {
        try {
            // put with a null value removes the key, so an unset name is left out rather than
            // written as null.
            return new JSONObject()
                    .put("first_name", this.first_name)
                    .put("last_name", this.last_name)
                    .put("phone_number", this.phone_number);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
