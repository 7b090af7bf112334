/*
 * Parses the passenger's past rides into services, one ServiceArchive per element of "services",
 * in the reply's order.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.ServiceArchive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The passenger's past rides, newest first.
 */
public class GetServiceArchiveResponse {

    public String response = "connection-error";
    public List<ServiceArchive> services = new ArrayList<>();

    public GetServiceArchiveResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            // Only "ok" fills the list. An element that is not an object stops the loop and keeps
            // the rides read before it.
            if (response.equals("ok")) {
                for (int i = 0; i < jsonObject.getJSONArray("services").length(); i++) {
                    this.services.add(new ServiceArchive().ParseJSON(jsonObject.getJSONArray("services").getJSONObject(i)));
                }
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
