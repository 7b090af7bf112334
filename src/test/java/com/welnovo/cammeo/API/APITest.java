/*
 * setUp starts a RideServer on a free loopback port and points a new API at its URL. Each API call
 * returns a response object whose response string holds either "ok" or a failure value such as
 * "connection-error", "connection-timeout" or "group-not-found". One test swaps in a MockWebServer
 * with queued answers to check the form encoding and the handling of bad replies. The country-list
 * test changes the default locale only around a single call.
 */
package com.welnovo.cammeo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.CalculatePriceResponse;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.R;
import com.welnovo.cammeo.rideserver.RideServer;

import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * API against the ride-server stand-in on loopback: answers parsed into the response classes, and
 * the failure values when the server cannot be reached or answers badly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class APITest {

    /**
     * This point lies inside the server's first country group. It serves as the pickup and as the
     * place where cars are looked up.
     */
    private static final double CENTRE_LAT = 43.8563, CENTRE_LNG = 18.4131;

    private RideServer server;
    private API api;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports the address that results.
        server = RideServer.start(0);
        api = new API(RuntimeEnvironment.getApplication(), server.url(), 5000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void availableCarsParsedWithTheirGroupAndOutsideEveryAreaNoGroup() {
        // The returned user id is what later calls identify the caller by.
        String user_id = server.addUser("Ana", "Anić", "ana@example.com", "+38761000001");

        GetAvailableCarsResponse cars = api.GetAvailableCars(user_id, CENTRE_LAT, CENTRE_LNG);

        assertEquals("ok", cars.response);
        assertEquals(1, cars.currentGroup.countries_groups_id);
        assertEquals("BAM", cars.currency);
        assertFalse(cars.availableCars.isEmpty());
        // The car at index 2 sits within 0.01 degrees of the requested point.
        assertEquals(CENTRE_LAT, cars.availableCars.get(2).lat, 0.01);
        assertEquals(4, cars.serviceTypes.size());

        // A point outside every area gives "group-not-found" and an empty car list, not null.
        GetAvailableCarsResponse far = api.GetAvailableCars(user_id, 48.2, 16.37);
        assertEquals("group-not-found", far.response);
        assertTrue(far.availableCars.isEmpty());
    }

    @Test
    public void priceParsedPerServiceTypeWithRoutePointsFromPickupToDestination() {
        String user_id = server.addUser("Ana", "Anić", "ana@example.com", "+38761000001");
        NewServiceHolder holder = new NewServiceHolder();
        holder.Clear();
        holder.from_lat = CENTRE_LAT;
        holder.from_lng = CENTRE_LNG;
        holder.destinations.add(new DestinationAddress("Aerodromska", "1", "Sarajevo", 43.8247, 18.3315));

        CalculatePriceResponse price = api.CalculatePrice(user_id, holder);

        assertEquals("ok", price.response);
        assertEquals(4, price.serviceTypes.size());
        CalculatePriceServiceType standard = price.serviceTypes.get(0);
        assertEquals("Standard", standard.name);
        // The image resource follows the service type: index 0 maps to R.drawable.dacia and index
        // 3 to R.drawable.kombi.
        assertEquals(R.drawable.dacia, standard.img_resource);
        assertTrue(standard.price > standard.price_min);
        assertFalse(standard.discount_applied);
        assertEquals(R.drawable.kombi, price.serviceTypes.get(3).img_resource);
        // The addresses are the pickup followed by each destination, so one destination gives 2
        // entries, with the destination at index 1.
        assertEquals(2, price.addresses.size());
        assertEquals("Aerodromska", price.addresses.get(1).street);
        // The route runs from the pickup coordinates to the destination's. Both ends are checked
        // to within 1e-5 degrees.
        LatLng first = price.routePoints.get(0);
        LatLng last = price.routePoints.get(price.routePoints.size() - 1);
        assertEquals(CENTRE_LAT, first.latitude, 1e-5);
        assertEquals(CENTRE_LNG, first.longitude, 1e-5);
        assertEquals(43.8247, last.latitude, 1e-5);
        assertEquals(18.3315, last.longitude, 1e-5);
        assertFalse(price.eta.equals("NA"));

        holder.voucher = "CAMMEO10";
        CalculatePriceServiceType discounted = api.CalculatePrice(user_id, holder).serviceTypes.get(0);
        assertTrue(discounted.discount_applied);
        // The voucher takes 10% off, so price_w_discount equals price × 0.9. For example, a price
        // of 10.00 becomes 9.00.
        assertEquals(standard.price * 0.9, discounted.price_w_discount, 0.01);
    }

    @Test
    public void serverDownGivesConnectionErrorAndApprovalsConnectionTimeout() {
        // Stopping the server first means every following call fails to connect.
        server.stop();

        assertEquals("connection-error", api.CheckIfPhoneNumberExists("+38761000001").response);
        // The two calls report an unreachable server differently: one as connection-error, the
        // other as connection-timeout.
        assertEquals("connection-timeout", api.AcceptUpdateApproval("1", 2).response);
    }

    @Test
    public void postsTheCallAsAFormWithNullsEmptyAndTreatsAnHttpErrorOrNonJsonAsConnectionError() throws Exception {
        MockWebServer web = new MockWebServer();
        // MockWebServer serves these answers in order, one per request: a good reply, an HTTP 500
        // whose body says "ok", and a non-JSON body.
        web.enqueue(new MockResponse().setBody("{\"response\":\"ok\",\"user_id\":\"7\"}"));
        web.enqueue(new MockResponse().setResponseCode(500).setBody("{\"response\":\"ok\"}"));
        web.enqueue(new MockResponse().setBody("<html>"));
        web.start();
        // The method name is appended to this base URL, which gives the path
        // "/api/CheckIfPhoneNumberExists".
        API mockApi = new API(RuntimeEnvironment.getApplication(), web.url("/api/").toString(), 5000);

        assertEquals("7", mockApi.CheckIfPhoneNumberExists("+387 61&1").user_id);
        RecordedRequest request = web.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/api/CheckIfPhoneNumberExists", request.getPath());
        // The number is form-encoded: "+" becomes %2B, the space becomes "+", and "&" becomes %26.
        assertEquals("phone_number=%2B387+61%261", request.getBody().readUtf8());
        // The 500 status makes this call fail even though the body says "ok". The null arguments
        // are still sent, as empty values.
        assertEquals("connection-error", mockApi.RegisterUser("+38761222333", null, null, null, "secret1", "", "g-1", "").response);
        assertTrue(web.takeRequest().getBody().readUtf8().contains("&first_name=&last_name=&email=&password=secret1&"));
        // The "<html>" body cannot be parsed as JSON, so this call also reports connection-error.
        assertEquals("connection-error", mockApi.GetCityContacts("7").response);
        web.shutdown();
    }

    @Test
    public void countryListsShareOnePositionAndNumbersAreFormattedWithThePrefix() {
        Locale locale = Locale.getDefault();
        // The default locale is set only around this call and is restored right after, so later
        // tests see the original.
        Locale.setDefault(new Locale("bs", "BA"));
        int position = api.getCountryDialCodePosition();
        Locale.setDefault(locale);
        Application context = RuntimeEnvironment.getApplication();

        // The two arrays run in parallel, so one position indexes both the dial code and the
        // country name.
        assertEquals(api.getCountryCodes(context).length, api.getCountries(context).length);
        assertEquals("+387", api.getCountryCodes(context)[position]);
        assertEquals("Bosnia and Herzegovina", api.getCountries(context)[position]);
        // The leading 0 and non-digits are dropped: "061 123-456" becomes "61123456" and then gets
        // the prefix "+387".
        assertEquals("+38761123456", api.formatPhoneNumber("+387", "061 123-456"));
    }
}
