/*
 * Parses the user's cards, adding one CardItem per element of "cards" when response is "ok".
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CardItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The user's cards.
 */
public class GetCardsResponse {

    public String response = "connection-error";
    /**
     * Starts empty and is only appended to, so parsing twice into one instance lists each card
     * twice.
     */
    public List<CardItem> cards = new ArrayList<>();

    public GetCardsResponse ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            if (response.equals("ok")) {
                for (int i = 0; i < jsonObject.getJSONArray("cards").length(); i++) {
                    this.cards.add(new CardItem().ParseJSON(jsonObject.getJSONArray("cards").getJSONObject(i)));
                }
            }
        }
        catch (Exception e) {
        }
        return this;
    }

}
