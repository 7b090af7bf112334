/*
 * Wraps the ride server's HTTP calls for the app, along with helpers for choosing a country,
 * formatting phone numbers and making random strings. Each public call names a server method and
 * hands its arguments to Post as alternating name/value pairs. Post form-encodes them, posts them
 * with the configured timeout and returns the parsed JSON object, or an empty one on any failure.
 * The matching response class's ParseJSON then turns that object into the result. The only state
 * is the application context, server URL and timeout set in the constructor, plus one shared
 * SecureRandom.
 */
package com.welnovo.cammeo.API;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.CalculatePriceResponse;
import com.welnovo.cammeo.API.Responses.GetAutoCompleteResponse;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.API.Responses.GetBannerResponse;
import com.welnovo.cammeo.API.Responses.GetCancelReasonsResponse;
import com.welnovo.cammeo.API.Responses.GetCardProcessorCredentials;
import com.welnovo.cammeo.API.Responses.GetCardUsersResponse;
import com.welnovo.cammeo.API.Responses.GetCardsResponse;
import com.welnovo.cammeo.API.Responses.GetCityContactsResponse;
import com.welnovo.cammeo.API.Responses.GetServiceArchiveResponse;
import com.welnovo.cammeo.API.Responses.GetUpdateApprovalResponse;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.API.Responses.NewServiceResponse;
import com.welnovo.cammeo.API.Responses.PhoneNumberValidationResponse;
import com.welnovo.cammeo.API.Responses.ServiceStatusResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Client of the ride server. Each call posts its parameters as a form to serverUrl + the call's
 * name and parses the JSON answer into its response class. Calls block, so they run off the UI
 * thread; none throws, and when the server cannot be reached the response keeps its class's
 * default ("connection-error", or "connection-timeout" for the update approvals).
 */
public class API {

    /**
     * The 62 characters RandomString draws from, each equally likely.
     */
    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One generator, shared by every instance of this class.
     */
    private static final SecureRandom random = new SecureRandom();

    private Context context;
    private String serverUrl;
    private int timeout;

    public API(Context context, String serverUrl, int timeout) {
        // Only the application context is kept, so an Activity passed in is not held for the life
        // of this client.
        this.context = context.getApplicationContext();
        // Call names are appended with no separator, so this must already end with the path
        // separator.
        this.serverUrl = serverUrl;
        // Used for both the connect and the read timeout, in milliseconds; zero means no limit.
        this.timeout = timeout;
    }

    // COUNTRIES: one list in res/values/countries.xml, the same position in each array

    public String[] getCountryCodes(Context context) {
        // Uses the context passed in, not the stored one; getCountryDialCodePosition returns an
        // index into this array and into getCountries.
        return context.getResources().getStringArray(R.array.country_dial_codes);
    }

    public String[] getCountries(Context context) {
        return context.getResources().getStringArray(R.array.country_names);
    }

    /**
     * The SIM's country, else the locale's; the first country when neither is in the list.
     */
    public int getCountryDialCodePosition() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso may be empty without a SIM; the match below ignores case, so a
        // lower-case SIM code and an upper-case locale code both match.
        String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            // The locale's country can be empty too; then nothing matches and position 0 is
            // returned.
            country = Locale.getDefault().getCountry();
        }
        String[] isoCodes = context.getResources().getStringArray(R.array.country_iso_codes);
        for (int i = 0; i < isoCodes.length; i++) {
            // If a code appears twice, the first position is used.
            if (isoCodes[i].equalsIgnoreCase(country)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The dial prefix followed by the number's digits, without the leading zeros of the national
     * trunk prefix: ("+387", "061 123-456") gives "+38761123456".
     */
    public String formatPhoneNumber(String prefix, String number) {
        // An all-zero number leaves only the prefix; a null number throws NullPointerException.
        return prefix + number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    public String RandomString() {
        StringBuilder result = new StringBuilder();
        // Twelve draws from 62 characters give about 71 bits of randomness.
        for (int i = 0; i < 12; i++) {
            result.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return result.toString();
    }

    // USERS

    public PhoneNumberValidationResponse CheckIfPhoneNumberExists(String phone_number) {
        return new PhoneNumberValidationResponse().ParseJSON(Post("CheckIfPhoneNumberExists", "phone_number", phone_number));
    }

    public GetUserResponse VerifySMSCode(String user_id, String phone_number, String code, String action) {
        return new GetUserResponse().ParseJSON(Post("VerifySMSCode", "user_id", user_id, "phone_number", phone_number, "code", code, "action", action));
    }

    public GetUserResponse RegisterUser(String phone_number, String first_name, String last_name, String email,
                                        String password, String referral, String google_id, String facebook_id) {
        return new GetUserResponse().ParseJSON(Post("RegisterUser", "phone_number", phone_number,
                "first_name", first_name, "last_name", last_name, "email", email, "password", password,
                "referral", referral, "google_id", google_id, "facebook_id", facebook_id));
    }

    public GetUserResponse LogInWithSocial(String google_id, String facebook_id) {
        return new GetUserResponse().ParseJSON(Post("LogInWithSocial", "google_id", google_id, "facebook_id", facebook_id));
    }

    public SimpleResponse UpdatePushID(String user_id, String push_id) {
        return new SimpleResponse().ParseJSON(Post("UpdatePushID", "user_id", user_id, "push_id", push_id));
    }

    // MAP AND RIDES

    public GetAvailableCarsResponse GetAvailableCars(String user_id, double lat, double lng) {
        // Post sends doubles through String.valueOf, so a latitude of 43.85 goes as 43.85 with a
        // dot, whatever the device locale.
        return new GetAvailableCarsResponse().ParseJSON(Post("GetAvailableCars", "user_id", user_id, "lat", lat, "lng", lng));
    }

    public GetAutoCompleteResponse GetAutoComplete(String user_id, String query, double lat, double lng) {
        return new GetAutoCompleteResponse().ParseJSON(Post("GetAutoComplete", "user_id", user_id, "query", query, "lat", lat, "lng", lng));
    }

    public CalculatePriceResponse CalculatePrice(String user_id, NewServiceHolder newServiceHolder) {
        // destinations travels as the JSON text of getDestinationsJSON(), form-encoded like any
        // other value.
        return new CalculatePriceResponse().ParseJSON(Post("CalculatePrice", "user_id", user_id,
                "from_lat", newServiceHolder.from_lat, "from_lng", newServiceHolder.from_lng,
                "destinations", newServiceHolder.getDestinationsJSON().toString(),
                "voucher", newServiceHolder.voucher, "payment_method", newServiceHolder.payment_method));
    }

    public NewServiceResponse NewService(String user_id, NewServiceHolder newServiceHolder) {
        // Null holder fields are sent as empty values; all other values go through String.valueOf.
        return new NewServiceResponse().ParseJSON(Post("NewService", "user_id", user_id,
                "from_address", newServiceHolder.from_address, "from_house_no", newServiceHolder.from_house_no,
                "from_city", newServiceHolder.from_city, "from_lat", newServiceHolder.from_lat,
                "from_lng", newServiceHolder.from_lng, "destinations", newServiceHolder.getDestinationsJSON().toString(),
                "countries_groups_id", newServiceHolder.countries_groups_id, "partners_id", newServiceHolder.partners_id,
                "services_types_id", newServiceHolder.services_types_id, "passenger_count", newServiceHolder.passenger_count,
                "cards_id", newServiceHolder.cards_id, "details", newServiceHolder.details,
                "is_order", newServiceHolder.is_order, "order_time_arrival", newServiceHolder.order_time_arrival,
                "voucher", newServiceHolder.voucher, "payment_method", newServiceHolder.payment_method,
                "price", newServiceHolder.price));
    }

    public ServiceStatusResponse GetServiceStatus(String user_id) {
        return new ServiceStatusResponse().ParseJSON(Post("GetServiceStatus", "user_id", user_id));
    }

    public SimpleResponse CancelService(String user_id, int countries_groups_id, int services_id) {
        // Ints are sent as their decimal text: services_id 57 goes as services_id=57.
        return new SimpleResponse().ParseJSON(Post("CancelService", "user_id", user_id,
                "countries_groups_id", countries_groups_id, "services_id", services_id));
    }

    public GetCancelReasonsResponse GetCancelReasons(String user_id, int countries_groups_id) {
        return new GetCancelReasonsResponse().ParseJSON(Post("GetCancelReasons", "user_id", user_id,
                "countries_groups_id", countries_groups_id));
    }

    public SimpleResponse SendCancelReason(String user_id, int countries_groups_id, int services_id, int cancel_reasons_id) {
        return new SimpleResponse().ParseJSON(Post("SendCancelReason", "user_id", user_id,
                "countries_groups_id", countries_groups_id, "services_id", services_id,
                "cancel_reasons_id", cancel_reasons_id));
    }

    /**
     * Accept and decline differ only in the call name; both parse into GetUpdateApprovalResponse.
     */
    public GetUpdateApprovalResponse AcceptUpdateApproval(String user_id, int services_id) {
        return new GetUpdateApprovalResponse().ParseJSON(Post("AcceptUpdateApproval", "user_id", user_id, "services_id", services_id));
    }

    public GetUpdateApprovalResponse DeclineUpdateApproval(String user_id, int services_id) {
        return new GetUpdateApprovalResponse().ParseJSON(Post("DeclineUpdateApproval", "user_id", user_id, "services_id", services_id));
    }

    public GetServiceArchiveResponse GetServiceArchive(String user_id) {
        return new GetServiceArchiveResponse().ParseJSON(Post("GetServiceArchive", "user_id", user_id));
    }

    // BANNER AND HELP

    public GetBannerResponse GetBanner(String user_id, int countries_groups_id) {
        return new GetBannerResponse().ParseJSON(Post("GetBanner", "user_id", user_id, "countries_groups_id", countries_groups_id));
    }

    public SimpleResponse LogBannerClick(String user_id, int banner_id, int countries_groups_id) {
        return new SimpleResponse().ParseJSON(Post("LogBannerClick", "user_id", user_id, "banner_id", banner_id,
                "countries_groups_id", countries_groups_id));
    }

    public GetCityContactsResponse GetCityContacts(String user_id) {
        return new GetCityContactsResponse().ParseJSON(Post("GetCityContacts", "user_id", user_id));
    }

    public SimpleResponse SendPraiseAndComplaints(String user_id, int countries_groups_id, String type, String message) {
        return new SimpleResponse().ParseJSON(Post("SendPraiseAndComplaints", "user_id", user_id,
                "countries_groups_id", countries_groups_id, "type", type, "message", message));
    }

    // CARDS

    public GetCardProcessorCredentials GetCardProcessorCredentials(String user_id) {
        return new GetCardProcessorCredentials().ParseJSON(Post("GetCardProcessorCredentials", "user_id", user_id));
    }

    public GetCardsResponse GetCards(String user_id) {
        return new GetCardsResponse().ParseJSON(Post("GetCards", "user_id", user_id));
    }

    public SimpleResponse CardShare(String user_id, int cards_id, String phone_number) {
        return new SimpleResponse().ParseJSON(Post("CardShare", "user_id", user_id, "cards_id", cards_id, "phone_number", phone_number));
    }

    /**
     * Answers with a card list, parsed as in GetCards.
     */
    public GetCardsResponse CardShareAccept(String from_user_id, String user_id, int cards_id) {
        return new GetCardsResponse().ParseJSON(Post("CardShareAccept", "from_user_id", from_user_id, "user_id", user_id, "cards_id", cards_id));
    }

    public GetCardUsersResponse GetCardUsers(String user_id, int cards_id) {
        return new GetCardUsersResponse().ParseJSON(Post("GetCardUsers", "user_id", user_id, "cards_id", cards_id));
    }

    /**
     * Posts the name/value pairs as a form to serverUrl + call. Any failure (no connection, an
     * HTTP error, a body that is not JSON) gives an empty object, which leaves each parser's
     * defaults in place.
     */
    private JSONObject Post(String call, Object... params) {
        // Declared outside the try so the finally block can disconnect it.
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Reads params two at a time, name then value; an odd count makes params[i + 1] throw,
            // which the catch turns into an empty object.
            for (int i = 0; i < params.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Only values are URL-encoded, so names must need no encoding; ("user_id", null)
                // is sent as user_id= with an empty value.
                body.append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : String.valueOf(params[i + 1]), "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(serverUrl + call).openConnection();
            // The read timeout applies to each wait for data, not to the whole call.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, which is refused on a connection not set for output.
            connection.setDoOutput(true);
            // The body is URL-encoded name=value pairs joined by &, which this content type
            // announces.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Getting the stream connects, so every setting above has to come before it.
            OutputStream out = connection.getOutputStream();
            // Sent as UTF-8 to match the charset named in the Content-Type header.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // Any status but 200, other 2xx codes included, gives an empty object; the response
            // code is cached after the first call, so logging it again sends nothing new.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("CammeoAPI", call + ": HTTP " + connection.getResponseCode());
                return new JSONObject();
            }
            // Reached only on 200, so the error stream is never read here.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects the whole body in 4096-byte chunks before decoding, so a multi-byte UTF-8
            // character split between chunks still decodes whole.
            for (int read; (read = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, read);
            }
            in.close();
            // A body that is not a JSON object, such as an array or plain text, throws
            // JSONException and ends in the catch.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            // Every exception lands here, timeouts and bad URLs included, so no caller sees one.
            Log.e("CammeoAPI", call + ": " + e);
            // An empty object, never null, so a caller's ParseJSON is never handed null.
            return new JSONObject();
        } finally {
            // Runs on every path, the early return included; connection stays null only when the
            // failure came before openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
