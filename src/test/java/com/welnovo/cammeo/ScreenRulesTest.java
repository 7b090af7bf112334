package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.DestinationAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the jobs rest on: priced service type tiles, and the web pages by type. */
public class ScreenRulesTest extends ScreenTestBase {

    @Test
    public void voucherPricesShowInRedAndTheChosenTileGoesToTheRide() throws Exception {
        signIn(PHONE);
        ActivityMap map = startMap();
        app.gpsListener.onLocationChanged(location(43.8563, 18.4131));
        waitFor(() -> map.mapStartDestination.etPickup.isEnabled());
        app.newServiceHolder.voucher = "CAMMEO10";
        app.newServiceHolder.destinations.add(new DestinationAddress("Ferhadija", "12", "Sarajevo", 43.8590, 18.4244));
        map.onActivityResult(map.getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION), -1, null);
        LinearLayout tiles = map.findViewById(R.id.layoutServiceTypes);
        waitFor(() -> tiles.getChildCount() == 4);

        TextView price = tiles.getChildAt(1).findViewById(R.id.tvServiceTypePrice);
        assertEquals(map.getResources().getColor(R.color.red), price.getCurrentTextColor());
        assertEquals(1, app.newServiceHolder.services_types_id);
        tiles.getChildAt(1).performClick();
        assertEquals(2, app.newServiceHolder.services_types_id);
        assertTrue(price.getText().toString().startsWith(String.valueOf(app.newServiceHolder.price)));
        assertEquals(1f, tiles.getChildAt(1).getAlpha(), 0f);
        assertEquals(0.7f, tiles.getChildAt(0).getAlpha(), 0f);

        tiles.getChildAt(1).findViewById(R.id.imgServiceTypeDetails).performClick();
        assertTrue(map.mapEndLayout.mapServiceTypeDetails.isVisible());
        map.onBackPressed();
        assertFalse(map.mapEndLayout.mapServiceTypeDetails.isVisible());
        assertTrue(map.mapEndLayout.isVisible());
    }

    @Test
    public void helpPagesLoadFromTheRideServerByType() {
        ActivityWebView faq = Robolectric.buildActivity(ActivityWebView.class,
                new Intent(app, ActivityWebView.class).putExtra("type", 2)).setup().get();
        assertEquals(app.getString(R.string.server_url) + "FAQ",
                shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());

        ActivityWebView legal = Robolectric.buildActivity(ActivityWebView.class,
                new Intent(app, ActivityWebView.class).putExtra("type", 3).putExtra("countries_groups_id", 1)).setup().get();
        assertEquals(app.getString(R.string.server_url) + "LegalInformation?countries_groups_id=1",
                shadowOf((WebView) legal.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.legal_information),
                ((TextView) legal.findViewById(R.id.tvWebViewTitle1)).getText().toString());
    }
}
