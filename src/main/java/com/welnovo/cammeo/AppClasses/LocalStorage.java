package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnovo.cammeo.API.Responses.GetUserResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user's JSON (GetUserResponse.ToJSON) in the app's private preferences.
 */
public class LocalStorage {

    private static final String PREFERENCES = "cammeo";
    private static final String KEY_USER = "user";

    private SharedPreferences preferences;

    public LocalStorage(Context context) {
        // Every LocalStorage instance opens the same "cammeo" preferences file.
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setUser(String json) {
        // apply saves to disk asynchronously, but the in-memory preferences update at once, so a
        // getUser call right after sees the new JSON.
        preferences.edit().putString(KEY_USER, json).apply();
    }

    /**
     * Null when no user is stored or the stored text is not JSON.
     */
    public GetUserResponse getUser() {
        String json = preferences.getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        try {
            // Only a JSONException is caught here. Any other failure from ParseJSON propagates to
            // the caller.
            return new GetUserResponse().ParseJSON(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }
}
