/*
 * Converts a payment card and its sharing users between server JSON and objects; ToJSON writes the
 * keys ParseJSON reads, with owner as 1 or 0, so a fully set card's output parses back alike.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored payment card; owner is false for a card another user shared.
 */
public class CardItem {

    public int id;
    public String card_brand, card_masked_pan;
    public boolean owner;
    /**
     * Never null: it starts empty, so ToJSON can loop over it even for a card parsed without
     * card_users.
     */
    public List<CardUser> cardUsers = new ArrayList<>();

    public CardItem ParseJSON(JSONObject data) {
        try {
            this.id = data.getInt("id");
            this.card_brand = data.getString("card_brand");
            this.card_masked_pan = data.getString("card_masked_pan");
            // Flags come as integers from the server; only 1 counts as true.
            this.owner = data.getInt("owner") == 1;
            // A missing card_users throws at the first check and leaves the list empty; an entry
            // that is not an object ends the loop, keeping the users added before it.
            for (int i = 0; i < data.getJSONArray("card_users").length(); i++) {
                this.cardUsers.add(new CardUser().ParseJSON(data.getJSONArray("card_users").getJSONObject(i)));
            }
        } catch (Exception e) {
        }
        return this;
    }

    public JSONObject ToJSON() {
        try {
            JSONArray users = new JSONArray();
            for (CardUser user : cardUsers) {
                users.put(user.ToJSON());
            }
            return new JSONObject()
                    .put("id", this.id)
                    .put("card_brand", this.card_brand)
                    .put("card_masked_pan", this.card_masked_pan)
                    .put("owner", this.owner ? 1 : 0)
                    .put("card_users", users);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
