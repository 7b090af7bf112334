/*
 * Drives one complete order through the map screen. The destination field opens the address
 * search. A service-type tile is then tapped, and a card from the payment screen and a voucher
 * from the promotions screen are each picked through their own sub-screen. Each sub-screen is
 * built from the intent the map started and checked against its request code, and its result is
 * then fed back to the map by hand. The test checks the app's shared NewServiceHolder, the
 * repriced tiles, and the service the server holds once the order is placed.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Classes.Service;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A ride ordered through the address search, a service type, a card and a voucher. */
public class OrderTest extends ScreenTestBase {

    /** Runs the sub-screen the map started for a result, lets it act, and hands its result back. */
    private <T extends Activity> T subScreen(ActivityMap map, Class<T> screen, int requestCode) {
        // peek leaves the started intent queued; the get call below consumes it, so the next
        // sub-screen the map starts becomes the next one seen.
        Intent intent = shadowOf(map).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The request code lives in an integer resource, so it is resolved through the map's
        // resources before the comparison.
        assertEquals(map.getResources().getInteger(requestCode), shadowOf(map).getNextStartedActivityForResult().requestCode);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Waits for the sub-screen to finish itself and requires RESULT_OK. The given intent is then
     * passed to receiveResult as the request being answered, with null as the result data.
     */
    private void returnResult(ActivityMap map, Activity screen, Intent intent) throws Exception {
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(map).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void pickedDestinationTypeCardAndVoucherMakeTheRide() throws Exception {
        String userId = signIn(PHONE).user.id;
        int cardId = server.addCard(userId, "VISA", "**** 1111");
        ActivityMap map = startMap();
        // The pickup field is enabled only after the map has handled a GPS fix, hence the wait
        // that follows.
        app.gpsListener.onLocationChanged(location(43.8563, 18.4131));
        waitFor(() -> map.mapStartDestination.etPickup.isEnabled());

        map.findViewById(R.id.etDestination).performClick();
        ActivityAddressSearch search = subScreen(map, ActivityAddressSearch.class, R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION);
        ((EditText) search.findViewById(R.id.etAddressSearch)).setText("ferhad");
        ListView addresses = search.findViewById(R.id.lvAddresses);
        // The search answers asynchronously, so the test waits for exactly one matching row before
        // clicking, rather than clicking a list still being filled.
        waitFor(() -> addresses.getCount() == 1 && addresses.getItemAtPosition(0).equals("Ferhadija 12, Sarajevo"));
        addresses.performItemClick(null, 0, 0);
        returnResult(map, search, search.getIntent());
        LinearLayout tiles = map.findViewById(R.id.layoutServiceTypes);
        waitFor(() -> map.findViewById(R.id.btnOrder).isEnabled());
        assertTrue(map.mapEndLayout.isVisible());
        // Tile index 1 is tapped; the holder later reports that choice as services_types_id 2.
        assertEquals(4, tiles.getChildCount());
        tiles.getChildAt(1).performClick();

        map.findViewById(R.id.tvEndPaymentMethod).performClick();
        ActivityPaymentMethods payment = subScreen(map, ActivityPaymentMethods.class, R.integer.INTENT_REQUEST_PAYMENT_METHOD);
        ListView cards = payment.findViewById(R.id.lvCards);
        waitFor(() -> cards.getCount() == 1);
        // The card id the server returned is passed as the clicked row's id.
        cards.performItemClick(null, 0, cardId);
        returnResult(map, payment, payment.getIntent());
        // The map labels the payment method as brand, a space, then the masked number.
        assertEquals("VISA **** 1111", ((TextView) map.findViewById(R.id.tvEndPaymentMethod)).getText().toString());

        map.findViewById(R.id.tvEndVoucher).performClick();
        ActivityPromotions promotions = subScreen(map, ActivityPromotions.class, R.integer.INTENT_REQUEST_PROMOTIONS);
        ((EditText) promotions.findViewById(R.id.etVoucher)).setText("CAMMEO10");
        promotions.findViewById(R.id.btnApplyVoucher).performClick();
        returnResult(map, promotions, promotions.getIntent());
        // The voucher makes the map price the route again, and the test waits until the order
        // button is enabled once more.
        waitFor(() -> map.findViewById(R.id.btnOrder).isEnabled());

        // Priced again with the voucher, the chosen type stays chosen and its discounted price, in
        // red, goes to the ride.
        NewServiceHolder holder = app.newServiceHolder;
        TextView price = tiles.getChildAt(1).findViewById(R.id.tvServiceTypePrice);
        // The discounted price is drawn in the red colour resource and begins with the holder's
        // price.
        assertEquals(map.getResources().getColor(R.color.red), price.getCurrentTextColor());
        assertTrue(price.getText().toString().startsWith(String.valueOf(holder.price)));
        // A tile that is not chosen is dimmed to 0.7 alpha; a delta of 0 lets no other value pass.
        assertEquals(0.7f, tiles.getChildAt(0).getAlpha(), 0f);
        tiles.getChildAt(1).findViewById(R.id.imgServiceTypeDetails).performClick();
        assertTrue(map.mapEndLayout.mapServiceTypeDetails.isVisible());
        // Back closes only the type-details overlay and keeps the end layout open.
        map.onBackPressed();
        assertFalse(map.mapEndLayout.mapServiceTypeDetails.isVisible());
        assertTrue(map.mapEndLayout.isVisible());

        // The holder keeps only the street of the picked row as its address.
        assertEquals("Ferhadija", holder.destinations.get(0).address);
        assertEquals(2, holder.services_types_id);
        assertEquals(NewServiceHolder.PAYMENT_METHOD_CARD, holder.payment_method);
        assertEquals(cardId, holder.cards_id);
        assertEquals("CAMMEO10", holder.voucher);

        map.findViewById(R.id.btnOrder).performClick();
        // The order is in once the searching panel shows; its status response carries the ride as
        // the server stored it.
        waitFor(() -> map.mapActiveServiceHolder.queue.isVisible());
        Service ride = map.mapActiveServiceHolder.serviceStatusResponse.service;
        assertEquals("Ferhadija", ride.to_address);
        assertEquals(2, ride.services_types_id);
        assertEquals(NewServiceHolder.PAYMENT_METHOD_CARD, ride.payment_method);
    }
}
