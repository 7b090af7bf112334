/*
 * Carries the signed-in user together with lists of favorites and cards, parsed from a JSON object
 * and written back to one. ParseJSON reads response, then user, then favorites, then cards. ToJSON
 * emits those same four keys and writes a null user as JSON null, so a stored copy reads back with
 * the same shape.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.API.Classes.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user with favorites and cards. It is also what LocalStorage keeps: ToJSON writes
 * the keys ParseJSON reads.
 */
public class GetUserResponse {

    public String response = "connection-error";
    public User user;
    public List<FavoriteItem> favorites = new ArrayList<>();
    public List<CardItem> cards = new ArrayList<>();

    public GetUserResponse ParseJSON(JSONObject jsonObject) {
        // No "ok" check gates the body: user and both lists are read whatever response says. A
        // missing "favorites" array throws, which also leaves cards empty.
        try {
            this.response = jsonObject.getString("response");
            // isNull is true both for a missing key and for JSON null, so either case leaves user
            // null. ToJSON then writes that back as JSON null.
            if (!jsonObject.isNull("user")) {
                this.user = new User().ParseJSON(jsonObject.getJSONObject("user"));
            }
            // Both lists are only appended to, so this method expects a fresh instance.
            for (int i = 0; i < jsonObject.getJSONArray("favorites").length(); i++) {
                this.favorites.add(new FavoriteItem().ParseJSON(jsonObject.getJSONArray("favorites").getJSONObject(i)));
            }
            for (int i = 0; i < jsonObject.getJSONArray("cards").length(); i++) {
                this.cards.add(new CardItem().ParseJSON(jsonObject.getJSONArray("cards").getJSONObject(i)));
            }
        }
        catch (Exception e) {
        }
        return this;
    }

    public JSONObject ToJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray favoritesJSON = new JSONArray();
            for (FavoriteItem favorite : favorites) {
                favoritesJSON.put(favorite.ToJSON());
            }
            JSONArray cardsJSON = new JSONArray();
            for (CardItem card : cards) {
                cardsJSON.put(card.ToJSON());
            }
            // Arrays are built before the chained puts. If an element's ToJSON fails, json is
            // returned without any of the four keys, because the catch skips the put chain
            // entirely.
            json.put("response", response)
                    .put("user", user == null ? JSONObject.NULL : user.ToJSON())
                    .put("favorites", favoritesJSON)
                    .put("cards", cardsJSON);
        } catch (Exception e) {
        }
        return json;
    }

}
