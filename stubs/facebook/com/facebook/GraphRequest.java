// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): only the members the app calls.
// A "me" request is answered from the signed-in profile that came with the access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, after the caller has returned. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me(), new GraphResponse());
            }
        });
    }

    /**
     * The node's "id" and each requested field the profile holds ("id,name" when no fields are
     * asked for); null without an access token.
     */
    private JSONObject me() {
        if (accessToken == null) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject object = new JSONObject();
        try {
            object.put("id", accessToken.getUserId());
            for (String field : fields.split(",")) {
                field = field.trim();
                if (!field.equals("id") && accessToken.getProfile().containsKey(field)) {
                    object.put(field, accessToken.getProfile().get(field));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
