/*
 * Holds the signed-in user's profile and converts it both ways: ParseJSON reads six keys, and
 * ToJSON writes the same six back.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * The signed-in passenger, as GetUserResponse.user carries it.
 */
public class User {

    public String id, first_name, last_name, email, phone_number;
    public boolean active;

    /**
     * Parsing stops at the first key that is missing or rejected, and later fields stay unset;
     * active is then false.
     */
    public User ParseJSON(JSONObject data) {
        try {
            this.id = data.getString("id");
            this.first_name = data.getString("first_name");
            this.last_name = data.getString("last_name");
            this.email = data.getString("email");
            this.phone_number = data.getString("phone_number");
            this.active = data.getBoolean("active");
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * org.json drops a key whose put value is null. A user with a null email is written without
     * "email", so reading it back stops there and leaves phone_number null and active false.
     */
    public JSONObject ToJSON() {
        try {
            return new JSONObject()
                    .put("id", this.id)
                    .put("first_name", this.first_name)
                    .put("last_name", this.last_name)
                    .put("email", this.email)
                    .put("phone_number", this.phone_number)
                    .put("active", this.active);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
