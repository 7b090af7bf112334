/*
 * Walks the sign-in screens as a user would: the entry screen with its prefix spinner and phone
 * field, SMS verification for login and registration, the personal information form, and Facebook
 * and Google sign-in. Each step clicks a button. next then waits for the activity the current
 * screen started, checks its class and builds it from that intent, so extras flow from screen to
 * screen as in the app. Outcomes are read from LocalStorage's stored user, from the started
 * activity, or from the latest toast. Numbers are formatted with the API's default dial code, so
 * users created on the server match what the screens send.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.LocalStorage;

import java.io.Serializable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The entry screen, phone login, phone registration and social sign-in. */
public class SignInTest extends ScreenTestBase {

    /**
     * Builds the entry screen and types only the local part of the number; the prefix stays at the
     * spinner's default.
     */
    private ActivityLoginRegister entry(String number) {
        ActivityLoginRegister activity = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText(number);
        return activity;
    }

    private String format(Activity activity, String number) {
        // Joins the default dial code to the local number with the API's own formatter, giving the
        // number the server stores users under.
        return app.api.formatPhoneNumber(app.api.getCountryCodes(activity)[app.api.getCountryDialCodePosition()], number);
    }

    private <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Starting the next screen can wait on a server call, so it is polled; get then consumes
        // the queued intent.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void toast(int message) throws InterruptedException {
        // Waits for any toast, then requires its text to be this message.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entryScreenShowsDefaultPrefixAndChecksLength() throws Exception {
        // Five digits are too few for the entry screen.
        ActivityLoginRegister activity = entry("12345");
        Spinner prefix = activity.findViewById(R.id.spinnerPhonePrefix);
        assertEquals(app.api.getCountryCodes(activity)[app.api.getCountryDialCodePosition()], prefix.getSelectedItem());
        // Login stays disabled at five digits and becomes enabled at six.
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());

        activity.findViewById(R.id.tvRegister).performClick();
        toast(R.string.toast_invalid_phone_number);
        // A too-short number starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("123456");
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void phoneLoginVerifiesSmsCodeStoresUserAndOpensMap() throws Exception {
        ActivityLoginRegister activity = entry("61222333");
        String phone = format(activity, "61222333");
        // The user is created under the formatted number before login, so the server knows it.
        String id = server.addUser("Ana", "Test", "ana@example.com", phone);
        activity.findViewById(R.id.btnLogin).performClick();

        ActivitySMSVerification sms = next(activity, ActivitySMSVerification.class);
        // The verification screen receives the login action and the found user's id as extras.
        assertEquals("login", sms.getIntent().getStringExtra("action"));
        assertEquals(id, sms.getIntent().getStringExtra("user_id"));
        ((EditText) sms.findViewById(R.id.etSMSCode)).setText(server.smsCode(phone));
        sms.findViewById(R.id.btnVerify).performClick();

        waitFor(() -> shadowOf(sms).peekNextStartedActivity() != null);
        assertEquals(ActivityMap.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
        // A correct code stores the user and opens the map.
        assertEquals(id, new LocalStorage(app).getUser().user.id);
    }

    @Test
    public void unknownNumberAndWrongSmsCodeGiveTheirToasts() throws Exception {
        ActivityLoginRegister activity = entry("61999888");
        // No user has this number yet, so login is refused with the invalid-number toast.
        activity.findViewById(R.id.btnLogin).performClick();
        toast(R.string.toast_invalid_phone_number);
        assertNull(shadowOf(activity).getNextStartedActivity());

        String phone = format(activity, "61999888");
        String id = server.addUser("Ana", "Test", "ana@example.com", phone);
        // The same check runs before verification as in the base's signIn, then the verification
        // screen is built with the extras the entry screen passes.
        app.api.CheckIfPhoneNumberExists(phone);
        ActivitySMSVerification sms = Robolectric.buildActivity(ActivitySMSVerification.class, new Intent(app, ActivitySMSVerification.class)
                .putExtra("action", "login").putExtra("user_id", id).putExtra("phone_number", phone)).setup().get();
        ((EditText) sms.findViewById(R.id.etSMSCode)).setText("0");
        // Clears the earlier toast, so the wait below cannot match the old one.
        ShadowToast.reset();
        sms.findViewById(R.id.btnVerify).performClick();
        toast(R.string.toast_invalid_sms_code);
        // A wrong code stores no user.
        assertNull(new LocalStorage(app).getUser());
    }

    private ActivityRegisterPersonalInformation personalInformation(String number) throws Exception {
        ActivityLoginRegister activity = entry(number);
        activity.findViewById(R.id.tvRegister).performClick();
        ActivityRegisterPersonalInformation info = next(activity, ActivityRegisterPersonalInformation.class);
        // The form receives the number already formatted with the prefix.
        assertEquals(format(activity, number), info.getIntent().getStringExtra("phone_number"));
        ((EditText) info.findViewById(R.id.etFirstName)).setText("Mia");
        ((EditText) info.findViewById(R.id.etLastName)).setText("Novak");
        ((EditText) info.findViewById(R.id.etEmail)).setText("mia@example.com");
        ((EditText) info.findViewById(R.id.etPassword)).setText("secret1");
        return info;
    }

    @Test
    public void phoneRegistrationGoesToSmsVerification() throws Exception {
        ActivityRegisterPersonalInformation info = personalInformation("61444555");
        info.findViewById(R.id.btnRegister).performClick();

        ActivitySMSVerification sms = next(info, ActivitySMSVerification.class);
        // The verification screen receives the register action and the phone number as extras.
        assertEquals("register", sms.getIntent().getStringExtra("action"));
        String phone = sms.getIntent().getStringExtra("phone_number");
        ((EditText) sms.findViewById(R.id.etSMSCode)).setText(server.smsCode(phone));
        sms.findViewById(R.id.btnVerify).performClick();
        // A correct code finishes the screen and stores an active user with the entered first
        // name.
        waitFor(sms::isFinishing);
        GetUserResponse user = new LocalStorage(app).getUser();
        assertEquals("Mia", user.user.first_name);
        assertTrue(user.user.active);
    }

    @Test
    public void registrationRefusalGivesItsToast() throws Exception {
        ActivityRegisterPersonalInformation info = personalInformation("61666777");
        // Another user already holds this number, so registration is refused.
        server.addUser("Other", "User", "other@example.com", info.getIntent().getStringExtra("phone_number"));
        info.findViewById(R.id.btnRegister).performClick();
        toast(R.string.toast_user_exists);
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    /** The social sign-in screen as the entry screen (login) or personal information (register) starts it. */
    private ActivityLoginRegisterSocialNetwork social(String number) throws Exception {
        // A null number means login from an empty entry screen; any other number means
        // registration from a filled personal information form.
        Activity from = number == null ? entry("") : personalInformation(number);
        from.findViewById(number == null ? R.id.tvLoginSocial : R.id.tvRegisterSocial).performClick();
        ActivityLoginRegisterSocialNetwork social = next(from, ActivityLoginRegisterSocialNetwork.class);
        assertEquals(number == null ? "login" : "register", social.getIntent().getStringExtra("action"));
        return social;
    }

    /** Signs in on Facebook's login screen as profile fb-1 with this name and email (none when null). */
    private void facebook(ActivityLoginRegisterSocialNetwork activity, Serializable name, String email) {
        // The click starts Facebook's login activity; that queued intent is answered with an OK
        // result carrying a token, the user id fb-1 and the profile bundle.
        activity.findViewById(R.id.btnSocialFacebook).performClick();
        Bundle profile = new Bundle();
        // The name is stored as a Serializable, so an object with a slow toString can be passed.
        profile.putSerializable("name", name);
        if (email != null) {
            profile.putString("email", email);
        }
        // receiveResult matches the result to the intent the screen started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token").putExtra(LoginManager.EXTRA_USER_ID, "fb-1")
                .putExtra(LoginManager.EXTRA_PROFILE, profile));
    }

    @Test
    public void facebookRegistrationKeepsTheNameAndLoginOpensMap() throws Exception {
        ActivityLoginRegisterSocialNetwork registration = social("61123123");
        // The profile's name is slow to read (500 ms): a registration sent before it is read goes without it.
        facebook(registration, new Serializable() {
            @Override
            public String toString() {
                try {
                    // Each toString call sleeps 500 ms before returning the name.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return "Ivo Kos";
            }
        }, "ivo@example.com");
        // Registration finishes the screen after starting SMS verification.
        waitFor(registration::isFinishing);
        assertEquals(ActivitySMSVerification.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        GetUserResponse registered = new LocalStorage(app).getUser();
        String phone = registered.user.phone_number;
        // Verifies the number straight through the API, so the account is confirmed before the
        // later login.
        app.api.VerifySMSCode(registered.user.id, phone, server.smsCode(phone), "register");

        // Logging in, the user declines to share the email.
        ActivityLoginRegisterSocialNetwork activity = social(null);
        // A null email leaves the key out of the profile bundle.
        facebook(activity, "Ivo Kos", null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivityMap.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        GetUserResponse user = new LocalStorage(app).getUser();
        assertEquals(registered.user.id, user.user.id);
        // The name read during registration survives as first and last name.
        assertEquals("Ivo Kos", user.user.first_name + " " + user.user.last_name);
    }

    private Intent googleResult(String id) throws Exception {
        // The given id is used as the account id and as the email's local part; the given and
        // family names are fixed.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"email\":\"" + id
                + "@example.com\",\"givenName\":\"Lea\",\"familyName\":\"Horvat\",\"expirationTime\":\"4102444800\","
                + "\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[]}");
        // The account and a success status go into the result's extras under these keys.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void googleRegistrationGoesThroughRegisterUserToSmsVerification() throws Exception {
        ActivityLoginRegisterSocialNetwork activity = social("61321321");
        String phone = activity.getIntent().getStringExtra("phone_number");
        // The result goes straight to onActivityResult with request code 1131, the same code the
        // refusal test uses.
        activity.onActivityResult(1131, Activity.RESULT_OK, googleResult("g-7"));

        waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySMSVerification.class.getName(), intent.getComponent().getClassName());
        assertEquals("register", intent.getStringExtra("action"));
        assertEquals(phone, intent.getStringExtra("phone_number"));
        assertEquals("Lea", new LocalStorage(app).getUser().user.first_name);
    }

    @Test
    public void refusedSocialSignInsGiveTheirToasts() throws Exception {
        ActivityLoginRegisterSocialNetwork activity = social(null);
        // A cancelled status with RESULT_CANCELED gives the Google login-failed toast.
        activity.onActivityResult(1131, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        toast(R.string.toast_google_login_failed);

        ShadowToast.reset();
        // No server user matches g-unknown, so the no-account toast appears and no screen is
        // started.
        activity.onActivityResult(1131, Activity.RESULT_OK, googleResult("g-unknown"));
        toast(R.string.toast_no_google_account);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
