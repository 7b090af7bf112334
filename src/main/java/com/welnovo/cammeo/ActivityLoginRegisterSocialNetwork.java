/*
 * Signs the user in or registers them through a Google or Facebook account, depending on the
 * "action" extra that started the screen. Each provider's result arrives asynchronously: Google
 * through onActivityResult with RC_SIGN_IN, Facebook through the CallbackManager, which receives
 * every other result code and then runs a Graph "me" request. Both paths fill the shared profile
 * fields (ids, names, email) and call processAction, which sends them to the app API on a
 * BackgroundWorker. On success the user is stored in GlobalApplicationClass and local storage, and
 * the app moves to the map screen or SMS verification.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoginRegisterSocialNetwork extends AppCompatActivity {
    private GlobalApplicationClass globalApplicationClass;
    /**
     * Shown while the API call runs and closed first in each completion Runnable, whatever the
     * response.
     */
    private DialogLoading dialogLoading = new DialogLoading();
    /**
     * Written by the background Runnable and read by the completion Runnable, so both branches
     * rely on BackgroundWorker running them in that order.
     */
    private GetUserResponse userResponse;

    /**
     * Request code for the Google sign-in intent; onActivityResult uses it to tell the Google
     * result apart from results meant for the Facebook CallbackManager.
     */
    private static final int RC_SIGN_IN = 1131;
    private GoogleApiClient mGoogleApiClient;

    private CallbackManager callbackManager;

    private LinearLayout btnSocialFacebook;
    private LinearLayout btnSocialGoogle;

    private String email;
    private String firstName;
    private String lastName;
    /**
     * Both ids start empty so processAction does nothing until one provider succeeds; each success
     * clears the other id, so only one provider's id is sent.
     */
    private String google_id = "";
    private String facebook_id = "";

    /**
     * Compared with the "action" intent extra to choose between the login and registration flows
     * and between their error messages.
     */
    public final static String  ACTION_LOGIN = "login";
    public final static String  ACTION_REGISTER = "register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before LoginManager and CallbackManager are used further down in onCreate.
        FacebookSdk.sdkInitialize(this);

        setContentView(R.layout.activity_login_register_social_network);

        globalApplicationClass = (GlobalApplicationClass) getApplication();

        btnSocialFacebook = findViewById(R.id.btnSocialFacebook);
        btnSocialGoogle = findViewById(R.id.btnSocialGoogle);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                // The custom transition is applied only for the back image; onBackPressed calls
                // close without it.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        btnSocialGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client is built further down in onCreate, so it already exists by the time a
                // user can tap this button.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        btnSocialFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the email permission because the Graph request below reads the "email"
                // field.
                LoginManager.getInstance().logInWithReadPermissions(ActivityLoginRegisterSocialNetwork.this, Arrays.asList("public_profile", "email"));
            }
        });

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connection to this activity's lifecycle, so it is
        // never connected or disconnected by hand.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        InitFacebookAPI();
    }

    /**
     * Must run in onCreate, before any Facebook login result can come back, because
     * onActivityResult passes those results to callbackManager.
     */
    private void InitFacebookAPI() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The login result carries only an access token, so name and email are
                        // fetched with a separate asynchronous Graph request.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        try {
                                            if(object != null) {
                                                // Email can be missing, for example when the
                                                // permission was declined; the field then keeps
                                                // whatever value it had before.
                                                if (!object.isNull("email")) {
                                                    email = object.getString("email");
                                                }
                                                facebook_id = object.getString("id");
                                                google_id = "";

                                                // Splits on runs of whitespace and keeps only the
                                                // first two words: "Ann Marie Lee" gives firstName
                                                // "Ann" and lastName "Marie", and a single name
                                                // "Ann" gives lastName "".
                                                String full_name = object.getString("name");
                                                String[] name_parts = full_name.split("\\s+");
                                                firstName = name_parts[0];
                                                lastName  = name_parts.length > 1 ? name_parts[1] : "";

                                                processAction();
                                            }
                                            else {
                                                // A null profile clears every field, so
                                                // processAction cannot be reached with data from an
                                                // earlier attempt.
                                                email = "";
                                                facebook_id = "";
                                                google_id = "";
                                                firstName = "";
                                                lastName = "";

                                                if(getIntent().getStringExtra("action").equals(ACTION_LOGIN))
                                                    new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_facebook_login_error, true);
                                                else
                                                    new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_facebook_register_error, true);
                                            }
                                        } catch (JSONException ex) {
                                            // Any missing "id" or "name" field ends up here, after
                                            // email may already have been set, and processAction
                                            // is skipped.
                                            if(getIntent().getStringExtra("action").equals(ACTION_LOGIN))
                                                new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_facebook_login_error, true);
                                            else
                                                new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_facebook_register_error, true);
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Limits the response to the two fields read in onCompleted; "id" is read
                        // there as well.
                        parameters.putString("fields", "name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling clears both ids, so a later processAction call sends nothing
                        // until a provider succeeds again.
                        facebook_id = "";
                        google_id = "";
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if(getIntent().getStringExtra("action").equals(ACTION_LOGIN))
                            new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_facebook_login_error, true);
                        else
                            new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_facebook_register_error, true);
                    }
                });
    }

    /**
     * Sends the stored profile to the server as a login or a registration, chosen by the "action"
     * extra, and returns at once if neither id is set. The loading dialog is shown only once that
     * check passes, so it is never left open without a worker to close it.
     */
    private void processAction() {
        if(!google_id.equals("") || !facebook_id.equals("")) {
            dialogLoading.ShowDialog(this);

            // When the extra matches neither constant, the dialog stays open because no worker is
            // started.
            if(getIntent().getStringExtra("action").equals(ACTION_LOGIN)) {
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        // Only the two ids are sent for login; the names and email are used only
                        // when registering.
                        userResponse = globalApplicationClass.api.LogInWithSocial(google_id, facebook_id);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.CloseDialog();

                        if (userResponse.response.equals("connection-error"))
                            new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_connection_error, true);
                        else if (userResponse.response.equals("invalid-social-data")) {
                            // The message names the provider whose id was sent, since only one id
                            // is set at a time.
                            if (!facebook_id.equals(""))
                                new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_no_facebook_account, true);
                            else
                                new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_no_google_account, true);
                        }
                        else if (userResponse.response.equals("ok")) {
                            globalApplicationClass.userResponse = userResponse;
                            // Saved as JSON in local storage as well as in memory, so the
                            // logged-in user is available from both places.
                            globalApplicationClass.localStorage.setUser(globalApplicationClass.userResponse.ToJSON().toString());

                            // Unlike the register branch, this one does not call finish, so the
                            // screen stays on the back stack below the map.
                            startActivity(new Intent(ActivityLoginRegisterSocialNetwork.this, ActivityMap.class));
                        }
                    }
                }, this);
            }
            else if(getIntent().getStringExtra("action").equals(ACTION_REGISTER)) {
                // Registration also needs the "phone_number" extra passed by the screen that
                // started this one.
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        // Social accounts get a random password
                        userResponse = globalApplicationClass.api.RegisterUser(getIntent().getStringExtra("phone_number"),
                                firstName, lastName, email, globalApplicationClass.api.RandomString(), "",
                                google_id, facebook_id);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.CloseDialog();

                        // Each known server status gets its own toast; any other status only
                        // closes the dialog and leaves the user on this screen.
                        if (userResponse.response.equals("connection-error")) {
                            new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_connection_error, true);
                        } else if(userResponse.response.equals("password-under_6_chars")) {
                            new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_password_under_6_chars, true);
                        } else if(userResponse.response.equals("user-exists")) {
                            new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_user_exists, true);
                        } else if(userResponse.response.equals("invalid-referral")) {
                            new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_invalid_referral, true);
                        } else if (userResponse.response.equals("ok")) {
                            globalApplicationClass.userResponse = userResponse;
                            globalApplicationClass.localStorage.setUser(userResponse.ToJSON().toString());

                            // The new user's id and phone number are passed on so the verification
                            // screen can confirm the number.
                            startActivity(new Intent(ActivityLoginRegisterSocialNetwork.this, ActivitySMSVerification.class)
                                    .putExtra("action", ACTION_REGISTER)
                                    .putExtra("user_id", userResponse.user.id)
                                    .putExtra("phone_number", userResponse.user.phone_number));
                            // Finishing here means going back from verification does not return to
                            // this screen.
                            finish();
                        }
                    }
                }, this);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google intent uses RC_SIGN_IN; all other results go to the Facebook
        // CallbackManager in the else branch.
        if (requestCode == RC_SIGN_IN) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // A null result and a failed result both show the same failure toast for the current
            // action.
            if (result != null) {
                if (result.isSuccess()) {
                    // The Google account's id, given name, family name and email replace the
                    // stored profile, and the Facebook id is cleared.
                    google_id = result.getSignInAccount().getId();
                    facebook_id = "";
                    firstName = result.getSignInAccount().getGivenName();
                    lastName = result.getSignInAccount().getFamilyName();
                    email = result.getSignInAccount().getEmail();

                    processAction();
                }
                else {
                    if(getIntent().getStringExtra("action").equals(ACTION_LOGIN))
                        new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_google_login_failed, true);
                    else
                        new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_google_register_failed, true);
                }
            }
            else {
                if(getIntent().getStringExtra("action").equals(ACTION_LOGIN))
                    new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_google_login_failed, true);
                else
                    new Toast(ActivityLoginRegisterSocialNetwork.this, R.string.toast_google_register_failed, true);
            }
        }
        else {
            // This is the only way the Facebook login result reaches the callback registered in
            // InitFacebookAPI.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Shared by the back image and the system back button, which both simply end the activity.
     */
    private void close() {
        finish();
    }
}
