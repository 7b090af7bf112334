/*
 * Checks two parts of the application's foundation, using one fixed sign-in payload parsed with
 * GetUserResponse.ParseJSON. The first test saves a user response through LocalStorage and checks
 * that a fresh LocalStorage rebuilds it field by field. The second test checks that the user's
 * favorites become autocomplete items. setUp initializes the application again before each test.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.GoogleApiAvailability;
import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.LocalStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFoundationTest {

    /**
     * Sign-in payload shared by both tests: one user, two favorites and one card with one card
     * user. Every value asserted below comes from here, so changing the payload means changing
     * those assertions.
     */
    private static final String USER_JSON = "{\"response\":\"ok\","
            + "\"user\":{\"id\":\"u-7\",\"first_name\":\"Ana\",\"last_name\":\"Kovac\","
            + "\"email\":\"ana@example.org\",\"phone_number\":\"+38761123456\",\"active\":true},"
            + "\"favorites\":[{\"id\":3,\"favorite_type\":\"HOME\",\"street\":\"Titova\",\"house_no\":\"5\","
            + "\"city\":\"Sarajevo\",\"lat\":43.8563,\"lng\":18.4131},"
            + "{\"id\":4,\"favorite_type\":\"WORK\",\"street\":\"Zmaja od Bosne\",\"house_no\":\"0\","
            + "\"city\":\"Sarajevo\",\"lat\":43.85,\"lng\":18.39}],"
            + "\"cards\":[{\"id\":9,\"card_brand\":\"VISA\",\"card_masked_pan\":\"4111********1111\",\"owner\":1,"
            + "\"card_users\":[{\"first_name\":\"Edo\",\"last_name\":\"Hodzic\","
            + "\"phone_number\":\"+38762000000\"}]}]}";

    /**
     * The Robolectric application, cast to the app's own class so its fields and helpers can be
     * reached.
     */
    private GlobalApplicationClass app;

    @Before
    public void setUp() {
        app = (GlobalApplicationClass) RuntimeEnvironment.getApplication();
        // GMS caches its version meta-data on first read; read it on this thread (GPSListener connects).
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        // The first test uses app.localStorage without assigning it, so it depends on Init having
        // set it up.
        app.Init(app);
    }

    @Test
    public void storedUserIsRebuiltAfterARestartAndNothingStoredGivesNull() throws Exception {
        // With nothing stored, getUser returns null, not an empty response. This check must run
        // before setUser writes anything.
        assertNull(new LocalStorage(app).getUser());

        GetUserResponse signedIn = new GetUserResponse().ParseJSON(new JSONObject(USER_JSON));
        // Stored as the JSON text of the parsed response, which is what a later LocalStorage reads
        // back.
        app.localStorage.setUser(signedIn.ToJSON().toString());

        // A new LocalStorage instance reads back from storage as after a restart, so nothing held
        // by the first instance can satisfy these checks.
        GetUserResponse restored = new LocalStorage(app).getUser();
        assertEquals("ok", restored.response);
        assertEquals("u-7", restored.user.id);
        assertEquals("ana@example.org", restored.user.email);
        assertEquals("+38761123456", restored.user.phone_number);
        assertTrue(restored.user.active);
        assertEquals(2, restored.favorites.size());
        assertEquals("WORK", restored.favorites.get(1).favorite_type);
        // 18.39 is the second favorite's lng, checked to 1e-9 after the JSON round trip.
        assertEquals(18.39, restored.favorites.get(1).lng, 1e-9);
        assertEquals(1, restored.cards.size());
        assertEquals(9, restored.cards.get(0).id);
        // owner is the number 1 in the payload and comes back as true, so it is read as a boolean.
        assertTrue(restored.cards.get(0).owner);
        assertEquals("+38762000000", restored.cards.get(0).cardUsers.get(0).phone_number);
    }

    @Test
    public void favoritesBecomeAutocompleteEntriesNamedByTheirType() throws Exception {
        // Set directly with no storage involved, because getFavoritesAsAutocomplete reads
        // app.userResponse.
        app.userResponse = new GetUserResponse().ParseJSON(new JSONObject(USER_JSON));

        List<AutoCompleteItem> items = app.getFavoritesAsAutocomplete();

        // One item per favorite, in payload order: index 0 is the HOME favorite with id 3.
        assertEquals(2, items.size());
        AutoCompleteItem home = items.get(0);
        assertEquals(3, home.id);
        // Each item gets the fixed type "favorite" and the favorite's favorite_type as
        // display_name. poi_type stays 0.
        assertEquals("favorite", home.type);
        assertEquals("HOME", home.display_name);
        assertEquals("Titova", home.street);
        assertEquals("5", home.house_no);
        assertEquals("Sarajevo", home.city);
        assertEquals(43.8563, home.lat, 1e-9);
        assertEquals(18.4131, home.lng, 1e-9);
        assertEquals(0, home.poi_type);
        assertEquals("WORK", items.get(1).display_name);
    }
}
