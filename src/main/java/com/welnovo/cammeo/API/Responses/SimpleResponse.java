/*
 * Reads only the response key of a reply. When the object is null or lacks that key, the default
 * "connection-error" stays.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

/**
 * Reply that carries only its response value.
 */
public class SimpleResponse {

    public String response = "connection-error";

    public SimpleResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
        }
        catch (Exception e) {
        }
        return this;
    }

}
