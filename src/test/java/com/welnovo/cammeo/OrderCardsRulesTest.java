/*
 * Checks rules and error paths of screens reached while ordering and from the drawer. These are:
 * address search switching between favorites and search results, a share refused for an unknown
 * number, picking cash in the payment picker, the card form with an unreachable server, an empty
 * praise message, and drawer rows opening their screens. Results are read from the shared
 * app.newServiceHolder, the latest toast and the ride server's records.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.GetUserResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules and error paths of the ordering sub-screens, the drawer's screens and the card form. */
public class OrderCardsRulesTest extends ScreenTestBase {

    /**
     * Text of the latest toast shown during the test, or null if none was shown.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addressSearchListsFavoritesUntilTypedAndAPickupFillsTheStart() throws Exception {
        // Initializes application state again before this test sets the user and opens the search.
        app.Init(app);
        app.userResponse = signIn(PHONE);
        // The favorite is written in relaxed JSON (unquoted keys, single quotes), which org.json
        // accepts. Its type "home" is shown through the favorite_type_home string.
        app.userResponse.favorites.add(new FavoriteItem().ParseJSON(new JSONObject(
                "{id:7,favorite_type:'home',street:'Titova',house_no:'30',city:'Sarajevo',lat:43.859,lng:18.42}")));
        int pickup = app.getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_PICKUP);
        ActivityAddressSearch search = Robolectric.buildActivity(ActivityAddressSearch.class,
                new Intent(app, ActivityAddressSearch.class).putExtra("requestCode", pickup)).setup().get();
        ListView addresses = search.findViewById(R.id.lvAddresses);
        EditText query = search.findViewById(R.id.etAddressSearch);
        // Expected favorite row: type label, then street and house number, then city.
        String favorite = app.getString(R.string.favorite_type_home) + ": Titova 30, Sarajevo";
        assertEquals(favorite, addresses.getItemAtPosition(0));

        // Three letters list search results, two letters bring the favorites back, and three
        // letters again must search again instead of keeping the old rows.
        for (String typed : new String[]{"obala", "ob", "obala"}) {
            query.setText(typed);
            waitFor(() -> (typed.length() < 3 ? favorite : "Obala Kulina bana 1, Sarajevo").equals(addresses.getItemAtPosition(0)));
        }
        // Picking the first result ends the screen with RESULT_OK. For the pickup request code it
        // fills the from_ fields, with street and house number split apart, and leaves
        // destinations empty.
        addresses.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("Obala Kulina bana", app.newServiceHolder.from_address);
        assertEquals("1", app.newServiceHolder.from_house_no);
        assertTrue(app.newServiceHolder.from_lat > 43);
        assertTrue(app.newServiceHolder.destinations.isEmpty());
    }

    @Test
    public void shareRefusalGivesItsToastAndCashClearsTheChosenCard() throws Exception {
        GetUserResponse ana = signIn(PHONE);
        int card = server.addCard(ana.user.id, "VISA", "**** 1111");
        ActivityPaymentMethods cards = CardsTest.openCards(this, ana);
        ListView lvCards = cards.findViewById(R.id.lvCards);
        waitFor(() -> lvCards.getCount() == 1);
        lvCards.getAdapter().getView(0, null, lvCards).findViewById(R.id.imgShareCard).performClick();
        ((Spinner) cards.findViewById(R.id.spinnerSharePhonePrefix)).setSelection(Arrays.asList(app.api.getCountryCodes(app)).indexOf("+387"));
        EditText phone = cards.findViewById(R.id.etSharePhoneNumber);
        // A number the server does not know, so the share is refused with the invalid-number
        // toast.
        phone.setText("61999999");
        cards.findViewById(R.id.btnShareCard).performClick();
        waitFor(() -> app.getString(R.string.toast_card_share_invalid_phone_number).equals(toast()));

        // A card is already chosen before the picker opens, so picking cash must clear it.
        app.newServiceHolder.payment_method = NewServiceHolder.PAYMENT_METHOD_CARD;
        app.newServiceHolder.cards_id = card;
        ActivityPaymentMethods picker = Robolectric.buildActivity(ActivityPaymentMethods.class,
                new Intent(app, ActivityPaymentMethods.class).putExtra("select", true)).setup().get();
        ListView pickerCards = picker.findViewById(R.id.lvCards);
        waitFor(() -> pickerCards.getCount() == 1);
        assertEquals(View.INVISIBLE, pickerCards.getAdapter().getView(0, null, pickerCards).findViewById(R.id.imgShareCard).getVisibility());
        picker.findViewById(R.id.tvPaymentCash).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(NewServiceHolder.PAYMENT_METHOD_CASH, app.newServiceHolder.payment_method);
        // Picking cash resets cards_id to 0.
        assertEquals(0, app.newServiceHolder.cards_id);
    }

    @Test
    public void cardFormReportsAnUnreachableServer() throws Exception {
        app.userResponse = signIn(PHONE);
        ActivityCreditCardEdit form = Robolectric.buildActivity(ActivityCreditCardEdit.class,
                new Intent(app, ActivityCreditCardEdit.class).putExtra("processor", "torbeRo")).setup().get();
        for (int id : new int[]{R.id.etFullName, R.id.etStreet, R.id.etPostalCode, R.id.etCity}) {
            ((EditText) form.findViewById(id)).setText("x");
        }
        // Port 1 on the loopback address refuses connections. The API is replaced after the form
        // is built, so only the add request uses it.
        app.api = new API(app, "http://127.0.0.1:1/", 5000);
        form.findViewById(R.id.btnAddCard).performClick();
        // The add button is enabled again once the failed request returns, and only then is the
        // toast checked.
        waitFor(() -> form.findViewById(R.id.btnAddCard).isEnabled());
        assertEquals(app.getString(R.string.toast_connection_error), toast());
        assertNull(shadowOf(form).getNextStartedActivityForResult());
    }

    @Test
    public void anEmptyPraiseIsRefusedAndTheDrawerRowsOpenTheirScreens() throws Exception {
        app.userResponse = signIn(PHONE);
        ActivityPraiseAndComplaints form = Robolectric.buildActivity(ActivityPraiseAndComplaints.class,
                new Intent(app, ActivityPraiseAndComplaints.class).putExtra("countries_groups_id", 1)).setup().get();
        // Sending with no text is refused before anything reaches the server.
        form.findViewById(R.id.btnSend).performClick();
        waitFor(() -> app.getString(R.string.toast_empty_message).equals(toast()));
        assertFalse(form.isFinishing());
        assertTrue(server.sentMessages().isEmpty());

        ActivityMap map = startMap();
        // Rows and screens pair by index. getNextStartedActivity removes each started intent
        // before the next click.
        int[] rows = {R.id.tvMenuPaymentMethods, R.id.tvMenuPastRides, R.id.tvMenuHelp};
        Class<?>[] screens = {ActivityPaymentMethods.class, ActivityMyServices.class, ActivityHELP.class};
        for (int i = 0; i < rows.length; i++) {
            map.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
