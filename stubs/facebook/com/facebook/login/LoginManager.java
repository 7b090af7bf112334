// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): only the members the app calls.
// Login starts the login screen for a result; that screen is the sign-in service and is not part of
// this stand-in. Its result intent comes back through CallbackManager.onActivityResult: RESULT_OK with
// EXTRA_ACCESS_TOKEN, EXTRA_USER_ID and the signed-in profile's fields in EXTRA_PROFILE (a Bundle,
// e.g. "name" and "email"); EXTRA_ERROR for a failed login; any other result is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PROFILE = "profile";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
                    callback.onError(new FacebookException("The login result holds no access token"));
                } else {
                    Bundle profile = data.getBundleExtra(EXTRA_PROFILE);
                    // No current access token is set here, unlike the SDK, whose
                    // AccessToken.getCurrentAccessToken() then returns the new token.
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_USER_ID), profile)));
                }
            }
        });
    }
}
