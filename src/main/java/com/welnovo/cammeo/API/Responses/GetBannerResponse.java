package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.Banner;

import org.json.JSONObject;

/**
 * Banner of a service area.
 */
public class GetBannerResponse {

    /**
     * Kept when the reply or its "response" key can't be read.
     */
    public String response = "connection-error";
    public Banner banner;

    public GetBannerResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            // "ok" with no banner for the group leaves banner null.
            if (response.equals("ok") && !jsonObject.isNull("banner")) {
                // A "banner" value that isn't an object throws here and also leaves banner null.
                this.banner = new Banner().ParseJSON(jsonObject.getJSONObject("banner"));
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
