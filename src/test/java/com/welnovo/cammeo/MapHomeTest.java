/*
 * Tests the map home screen, started by ScreenTestBase's startMap with a signed-in user, by
 * feeding locations into the application's GPSListener. Results are read from the map calls
 * recorded in mapCalls and from the pickup field. Covers car markers, retrying a failed car poll
 * on resume, areas without service, a missing location, the order in which back closes layers, the
 * banner, manual location and permission results. Some tests replace app.api or app.gpsListener
 * before startMap, and the screen then uses the replacement.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.AppClasses.GPSListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The map home, its banner and the location. */
public class MapHomeTest extends ScreenTestBase {

    @Test
    public void storedUserIsRestoredAndLocationFixShowsCars() throws Exception {
        String id = signIn(PHONE).user.id;
        ActivityMap map = startMap();
        // Starting the map restores the user stored by signIn into app.userResponse.
        assertEquals(id, app.userResponse.user.id);
        assertEquals("Ana Test", ((TextView) map.findViewById(R.id.tvDrawerUserName)).getText().toString());

        // A fix inside the service area starts the car poll. Exactly one marker is added per
        // available car.
        app.gpsListener.onLocationChanged(location(43.8563, 18.4131));
        waitFor(() -> countMapCalls("addMarker") > 0);
        assertEquals(map.getAvailableCarsResponse.availableCars.size(), countMapCalls("addMarker"));
        assertEquals(app.getString(R.string.where_you_wanna_go), map.mapStartDestination.etPickup.getHint().toString());
        assertTrue(map.mapStartDestination.etPickup.isEnabled());
    }

    @Test
    public void carPollingThatFailedStartsAgainOnResume() throws Exception {
        signIn(PHONE);
        AtomicInteger polls = new AtomicInteger();
        // API subclass that throws on the first GetAvailableCars call only and calls the real
        // method after that, so only the first poll fails.
        app.api = new API(app, server.url(), 5000) {
            @Override
            public GetAvailableCarsResponse GetAvailableCars(String user_id, double lat, double lng) {
                if (polls.incrementAndGet() == 1) {
                    throw new IllegalStateException("network call failed");
                }
                return super.GetAvailableCars(user_id, lat, lng);
            }
        };
        startMap();
        app.gpsListener.onLocationChanged(location(43.8563, 18.4131));
        waitFor(() -> polls.get() == 1);
        // Lets the failed poll finish before pausing, so only resume can start polling again.
        Thread.sleep(200);

        // maps.get(0) is the controller built by startMap. Pausing and resuming must start a new
        // poll, and this time markers appear.
        maps.get(0).pause().resume();
        waitFor(() -> countMapCalls("addMarker") > 0);
    }

    @Test
    public void outsideEveryAreaPickupIsDisabledWithItsHint() throws Exception {
        signIn(PHONE);
        ActivityMap map = startMap();
        // A fix outside every served area.
        app.gpsListener.onLocationChanged(location(48.2, 16.37));
        waitFor(() -> map.getAvailableCarsResponse != null);
        assertEquals(app.getString(R.string.hint_service_not_available), map.mapStartDestination.etPickup.getHint().toString());
        assertFalse(map.mapStartDestination.etPickup.isEnabled());
        assertFalse(map.mapStartDestination.etOrderPickupHouseNo.isEnabled());
        // No markers are drawn outside the service area.
        assertEquals(0, countMapCalls("addMarker"));
    }

    @Test
    public void withoutLocationTheNoGpsWarningShows() throws Exception {
        signIn(PHONE);
        ActivityMap map = startMap();
        // No location is ever delivered, so the warning must appear without one.
        waitFor(() -> map.findViewById(R.id.tvNoGPSWarning).getVisibility() == View.VISIBLE);
        assertFalse(map.mapStartDestination.etPickup.isEnabled());
    }

    @Test
    public void backClosesDrawerThenEndLayoutThenAsksToExit() throws Exception {
        signIn(PHONE);
        ActivityMap map = startMap();
        app.gpsListener.onLocationChanged(location(43.8563, 18.4131));
        waitFor(() -> map.getAvailableCarsResponse != null && map.mapStartDestination.etPickup.isEnabled());
        // A destination plus an autocomplete result moves the screen to the end layout. That
        // leaves drawer, end layout and exit dialog for back to step through.
        app.newServiceHolder.destinations.add(new DestinationAddress("Ferhadija", "12", "Sarajevo", 43.8590, 18.4244));
        map.onActivityResult(map.getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION), Activity.RESULT_OK, null);
        map.findViewById(R.id.imgMenu).performClick();
        waitFor(map.drawerController::isDrawerOpened);

        // The first back press closes the open drawer and leaves the end layout showing.
        map.onBackPressed();
        waitFor(() -> !map.drawerController.isDrawerOpened());
        assertTrue(map.mapEndLayout.isVisible());

        // The second back press leaves the end layout for the start-destination layout.
        map.onBackPressed();
        assertFalse(map.mapEndLayout.isVisible());
        assertTrue(map.mapStartDestination.isVisible());

        // With nothing left to close, back opens the exit dialog. Confirming it finishes the
        // activity.
        map.onBackPressed();
        assertEquals(app.getString(R.string.dialog_exit_app_title), dialogText(R.id.tvDialogTitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void bannerLoadsAndATapLogsTheClickAndOpensTheWebView() throws Exception {
        signIn(PHONE);
        ActivityMap map = startMap();
        app.gpsListener.onLocationChanged(location(43.8563, 18.4131));
        // The banner only shows once a location is known.
        waitFor(map.mapBottomBanner::isVisible);

        map.findViewById(R.id.imgPickupBanner).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActivityWebView.TYPE_WEB_CONTENT, intent.getIntExtra("type", 0));
        // server.bannerClicks(1) counts logged clicks for that banner; one tap gives exactly one.
        assertEquals(1, server.bannerClicks(1));
    }

    @Test
    public void manualLocationOverridesFixesUntilMyLocationIsTapped() throws Exception {
        signIn(PHONE);
        ActivityMap map = startMap();
        app.gpsListener.onLocationChanged(location(43.85, 18.41));
        // setLocation pins a manual position, and the GPS fix that follows does not replace it.
        app.gpsListener.setLocation(new LatLng(43.86, 18.42));
        app.gpsListener.onLocationChanged(location(43.84, 18.40));
        assertEquals(43.86, app.gpsListener.getLastKnownLocation().getLatitude(), 1e-9);

        // Tapping my-location drops the manual position and returns to the latest fix, 43.84.
        // Later fixes then apply again.
        map.imgMyLocation.performClick();
        assertEquals(43.84, app.gpsListener.getLastKnownLocation().getLatitude(), 1e-9);
        app.gpsListener.onLocationChanged(location(43.83, 18.40));
        assertEquals(43.83, app.gpsListener.getLastKnownLocation().getLatitude(), 1e-9);
    }

    @Test
    public void permissionGrantStartsLocationUpdates() throws Exception {
        signIn(PHONE);
        final int[] requests = {0};
        // A GPSListener that only counts requestLocationUpdates calls, so no real location updates
        // are requested.
        app.gpsListener = new GPSListener(app) {
            @Override
            public void requestLocationUpdates() {
                requests[0]++;
            }
        };
        ActivityMap map = startMap();
        String[] permissions = GlobalApplicationClass.GPS_PERMISSION;
        int requestCode = map.getResources().getInteger(R.integer.INTENT_REQUEST_PERMISSIONS);
        // A result with both permissions denied must not start updates.
        map.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, requests[0]);

        // The application must also report the permissions as granted, not only the result array.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        map.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, requests[0]);
        // mapCalls records map calls as text. The grant turns on the map's my-location layer.
        assertTrue(mapCalls.contains("setMyLocationEnabled true"));
    }
}
