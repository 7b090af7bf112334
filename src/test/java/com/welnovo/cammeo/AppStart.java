/*
 * Runs the app as a launch would, against a local ride server and payments server, and prints what
 * its first screen shows instead of asserting anything. The launcher activity is looked up through
 * the package manager and built through its lifecycle. describe then walks the view tree into one
 * StringBuilder. Both servers are stopped in finally, even when building the activity throws.
 */
package com.welnovo.cammeo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.PaymentsStandIn;
import com.welnovo.cammeo.rideserver.RideServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README "Start"): brings up the ride-server stand-in where R.string.server_url points
 * and the payments-server stand-in where the SDK's ACBuildConfig points, the first as the second's
 * back office, runs the app from its launcher activity and prints what the entry screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the port is taken from server_url, so the server must listen where the app's
        // configured URL points.
        RideServer server = RideServer.start(Uri.parse(context.getString(R.string.server_url)).getPort());
        PaymentsServer payments = PaymentsServer.start(PaymentsStandIn.port());
        server.useCardProcessor(payments);
        try {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launcher intent names the entry activity. asSubclass throws ClassCastException
            // at once if that class is not an Activity.
            Class<? extends Activity> entry = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume, so its views exist and
            // are visible before describe reads them.
            Activity activity = Robolectric.buildActivity(entry, launcher).setup().get();

            StringBuilder screen = new StringBuilder("Ride server: " + server.url() + "\nPayments server: "
                    + payments.url() + "\nEntry screen: "
                    + entry.getSimpleName() + "\n");
            describe(activity.getWindow().getDecorView(), screen);
            System.out.println(screen);
        } finally {
            server.stop();
            payments.stop();
        }
    }

    /**
     * Appends one line per visible control, depth first; a view that is not VISIBLE is skipped
     * together with all its children. EditText and Button extend TextView, so they are tested
     * before the plain TextView branch, and a ViewGroup is only descended when no earlier branch
     * matched. A TextView with empty text adds nothing. Example: a disabled button labelled Next
     * adds "  (Next, disabled)".
     */
    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            // StringBuilder.append prints "null" when the spinner has no selected item.
            screen.append("  [").append(((Spinner) view).getSelectedItem()).append(" v]\n");
        } else if (view instanceof EditText) {
            screen.append("  [").append(((EditText) view).getHint()).append(": ")
                    .append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof Button) {
            screen.append("  (").append(((Button) view).getText())
                    .append(view.isEnabled() ? "" : ", disabled").append(")\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
