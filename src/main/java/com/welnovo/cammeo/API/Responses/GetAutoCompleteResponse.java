/*
 * Parses an address search reply. It reads response first and, only when that is "ok", turns each
 * element of the "items" array into one AutoCompleteItem, keeping the array's order.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.AutoCompleteItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Address search results.
 */
public class GetAutoCompleteResponse {

    public String response = "connection-error";
    public List<AutoCompleteItem> items = new ArrayList<>();

    public GetAutoCompleteResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            // If an element is not an object, the loop stops there. items keeps the entries
            // already read, and response stays "ok".
            if (response.equals("ok")) {
                for (int i = 0; i < jsonObject.getJSONArray("items").length(); i++) {
                    this.items.add(new AutoCompleteItem().ParseJSON(jsonObject.getJSONArray("items").getJSONObject(i)));
                }
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
