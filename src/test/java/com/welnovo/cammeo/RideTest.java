/*
 * Orders a ride from the map's end layout and follows it through the active-ride panels. orderRide
 * signs in and gives the map a GPS fix. It then adds a destination straight to the app's
 * NewServiceHolder and calls the map's result handler for the destination request, so no search
 * screen runs. Finally it taps order and waits for the searching panel. Each test calls orderRide
 * first and then reads the map and its active-service holder from fields. The server then accepts
 * the ride, or the test cancels it through the confirm dialog.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Responses.ServiceStatusResponse;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.MapActiveServiceHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ride ordered from the end layout, followed while searching, accepted, and cancelled. */
public class RideTest extends ScreenTestBase {

    /**
     * Both fields are set by orderRide and stay valid for the rest of one test.
     */
    private ActivityMap map;
    private MapActiveServiceHolder holder;

    private int orderRide() throws Exception {
        signIn(PHONE);
        map = startMap();
        holder = map.mapActiveServiceHolder;
        app.gpsListener.onLocationChanged(location(43.8563, 18.4131));
        waitFor(() -> map.mapStartDestination.etPickup.isEnabled());
        app.newServiceHolder.destinations.add(new DestinationAddress("Ferhadija", "12", "Sarajevo", 43.8590, 18.4244));
        // Calling onActivityResult with the destination request code and null data makes the map
        // take the destination already placed in the holder.
        map.onActivityResult(map.getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION), Activity.RESULT_OK, null);
        waitFor(() -> map.findViewById(R.id.btnOrder).isEnabled());
        assertEquals(4, ((LinearLayout) map.findViewById(R.id.layoutServiceTypes)).getChildCount());

        map.findViewById(R.id.btnOrder).performClick();
        waitFor(() -> holder.queue.isVisible());
        assertFalse(map.mapEndLayout.isVisible());
        // The id comes from the status response the map polled, so it is the server's id for this
        // ride.
        return holder.serviceStatusResponse.service.services_id;
    }

    @Test
    public void searchingPanelShowsTheEtaInItsRotatingMessages() throws Exception {
        orderRide();
        // Shown again before it was hidden, the panel still turns one message every 5 seconds.
        holder.queue.Show(holder.serviceStatusResponse.eta);
        // Index 1 is the second message; its [min] placeholder is replaced by the eta string
        // before it is shown.
        String message = map.getResources().getTextArray(R.array.searching_for_vehicle_messages)[1].toString();
        TextView tvMessage = map.findViewById(R.id.tvServiceAcceptingMessage);
        waitFor(() -> tvMessage.getText().toString().equals(message.replace("[min]", holder.serviceStatusResponse.eta)));
        assertTrue(tvMessage.getText().toString().contains(holder.serviceStatusResponse.eta + " min"));
        // Waits one second of real time while still running the looper, then requires the counter
        // to still be 2.
        long second = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > second);
        assertEquals(2, holder.queue.message_counter);

        // A poll that lands while the panel is INVISIBLE, as its 250 ms collapse slide leaves it,
        // does not show it again.
        View panel = map.findViewById(R.id.layoutRootServiceAccepting);
        // Sets the INVISIBLE state by hand, the state the collapse slide leaves behind.
        panel.setVisibility(View.INVISIBLE);
        ServiceStatusResponse shown = holder.serviceStatusResponse;
        // A different response object means a poll has been handled; the panel must still be
        // INVISIBLE after it.
        waitFor(() -> holder.serviceStatusResponse != shown);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void confirmedCancelCallsCancelServiceAndOpensCancelReason() throws Exception {
        int services_id = orderRide();
        map.findViewById(R.id.btnAcceptingServiceCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();

        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityCancelReason.class.getName(), intent.getComponent().getClassName());
        // The ride id travels in the services_id extra; 0 is only the fallback when the extra is
        // absent.
        assertEquals(services_id, intent.getIntExtra("services_id", 0));
        // Cancelling clears the status response and hides the searching panel, bringing back the
        // start/destination layout.
        waitFor(() -> holder.serviceStatusResponse == null && !holder.queue.isVisible());
        assertTrue(map.mapStartDestination.isVisible());

        ActivityCancelReason reason = Robolectric.buildActivity(ActivityCancelReason.class, intent).setup().get();
        ListView reasons = reason.findViewById(R.id.lvCancelReasons);
        waitFor(() -> reasons.getAdapter() != null);
        // Picks the second reason. The screen then finishes and confirms with a toast.
        reasons.performItemClick(null, 1, 1);
        waitFor(reason::isFinishing);
        assertEquals(app.getString(R.string.toast_cancel_reason_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelLongAfterTheDriverAcceptedGivesItsToast() throws Exception {
        int services_id = orderRide();
        // When the ride is accepted with the extra argument 3, a confirmed cancel gives the
        // timeout toast instead.
        server.acceptService(services_id, 3);
        map.findViewById(R.id.btnAcceptingServiceCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();
        waitFor(() -> app.getString(R.string.toast_service_cancel_timeout).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void acceptedPanelOpensFullHeightShrinksOnBackAndStopsCarPolling() throws Exception {
        int services_id = orderRide();
        server.acceptService(services_id);
        waitFor(() -> holder.serviceAccepted.isVisible());
        assertTrue(holder.serviceAccepted.isFullHeight());
        assertFalse(holder.queue.isVisible());

        map.findViewById(R.id.btnServiceAcceptedDetails).performClick();
        assertTrue(map.mapServiceDetails.isVisible());
        // The first back press only shrinks the accepted panel, and details stay open; the second
        // hides the details.
        map.onBackPressed();
        assertTrue(holder.serviceAccepted.isVisible());
        assertFalse(holder.serviceAccepted.isFullHeight());
        assertTrue(map.mapServiceDetails.isVisible());
        map.onBackPressed();
        assertEquals(View.GONE, map.findViewById(R.id.layoutServiceDetails).getVisibility());

        // The car polling's pass for an active ride disables pickup; a pass that polled would
        // enable it again and draw the cars.
        int markers = countMapCalls("addMarker");
        // The pickup field turning disabled shows that the active-ride pass has run.
        waitFor(() -> !map.mapStartDestination.etPickup.isEnabled());
        assertEquals(markers, countMapCalls("addMarker"));
    }
}
