/*
 * Creates two rides for one signed-in user through the app's own API. The server finishes one and
 * the API cancels the other. The test then opens the past-rides screen and checks how each row is
 * rendered. Rows are built straight from the list's adapter, so the checks do not depend on layout
 * or scrolling. The finished row's details button opens a dialog, whose title and message are read
 * from the latest dialog.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Past rides as MyServicesAdapter shows them, and a finished ride's details. */
public class PastRidesTest extends ScreenTestBase {

    /**
     * Builds a ride with a fixed pickup and one destination; only the pickup house number varies,
     * which tells the two rows apart. Clear runs before the fields are set. Returns the id the
     * server assigned.
     */
    private int ride(String user_id, String from_house_no) {
        NewServiceHolder ride = new NewServiceHolder();
        ride.Clear();
        ride.from_address = "Titova";
        ride.from_house_no = from_house_no;
        ride.from_city = "Sarajevo";
        ride.from_lat = 43.8563;
        ride.from_lng = 18.4131;
        ride.destinations.add(new DestinationAddress("Ferhadija", "12", "Sarajevo", 43.8590, 18.4244));
        return app.api.NewService(user_id, ride).services_id;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pastRidesFollowTheDisplayRulesAndShowDetails() throws Exception {
        app.userResponse = signIn(PHONE);
        String user_id = app.userResponse.user.id;
        int finished = ride(user_id, "0");
        server.acceptService(finished);
        server.finishService(finished);
        int canceled = ride(user_id, "30");
        // This ride is created after the finished one, yet it appears in row 0.
        assertEquals("ok", app.api.CancelService(user_id, 1, canceled).response);

        ActivityMyServices screen = Robolectric.buildActivity(ActivityMyServices.class).setup().get();
        ListView list = screen.findViewById(R.id.lvMyServices);
        waitFor(() -> list.getCount() == 2);

        View canceledRow = list.getAdapter().getView(0, null, list);
        assertEquals("#" + canceled, text(canceledRow, R.id.tvServicesId));
        // House number "30" is appended to the street, while the finished ride's "0" is left off.
        assertEquals("Titova 30", text(canceledRow, R.id.tvFromAddress));
        // A canceled row leaves date and distance empty and hides its details button.
        assertEquals("", text(canceledRow, R.id.tvDateTime));
        assertEquals("", text(canceledRow, R.id.tvDistance));
        assertEquals(View.GONE, canceledRow.findViewById(R.id.btnServiceDetails).getVisibility());

        View finishedRow = list.getAdapter().getView(1, null, list);
        assertEquals("Titova", text(finishedRow, R.id.tvFromAddress));
        assertEquals("Ferhadija 12", text(finishedRow, R.id.tvToAddress));
        // The date is matched by pattern (two-digit day and month, four-digit year, a bar, then
        // hours and minutes), since the time depends on when the server finished the ride.
        assertTrue(text(finishedRow, R.id.tvDateTime).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\| \\d\\d:\\d\\d"));
        assertTrue(text(finishedRow, R.id.tvDistance).endsWith(" km"));
        assertTrue(text(finishedRow, R.id.tvPrice).endsWith(" BAM"));
        finishedRow.findViewById(R.id.btnServiceDetails).performClick();
        assertEquals("#" + finished, dialogText(R.id.tvDialogTitle));
        // No payment method was set on this ride, and the details show the cash method.
        assertTrue(dialogText(R.id.tvDialogMessage).contains("Payment: " + app.getString(R.string.payment_method_cash)));
    }
}
