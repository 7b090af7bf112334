/*
 * Holds one promotional banner record whose fields are filled from a JSON object by key.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class Banner {

    public int id;
    public String banner_url, title1, title2, click_action_url;

    /**
     * Reads the keys in order and stops at the first missing or mistyped one, so later fields keep
     * their previous values. The error is swallowed, and this is returned for chaining.
     */
    public Banner ParseJSON(JSONObject in) {
        try {
            this.id = in.getInt("id");
            this.banner_url = in.getString("banner_url");
            this.title1 = in.getString("title1");
            this.title2 = in.getString("title2");
            this.click_action_url = in.getString("click_action_url");
        } catch (Exception e) {
        }
        return this;
    }

}
