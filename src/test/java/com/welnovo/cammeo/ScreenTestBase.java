package com.welnovo.cammeo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.LocalStorage;
import com.welnovo.cammeo.rideserver.RideServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The ride-server stand-in on loopback behind the app's API, and the host parts the screens need. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /**
     * The number signIn callers use; each test starts with a fresh server, so it is not taken
     * twice.
     */
    static final String PHONE = "+38761000001";

    RideServer server;
    GlobalApplicationClass app;
    /** Calls the map renderer received, as "method arg0 arg1 ...". */
    final List<String> mapCalls = new CopyOnWriteArrayList<>();
    /**
     * Every map started is kept so stopServer can take each one down.
     */
    final List<ActivityController<ActivityMap>> maps = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // GMS caches its version meta-data on first read; read it here, not on a GMS thread.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
        app = (GlobalApplicationClass) RuntimeEnvironment.getApplication();
        // Where server_url points, as the card processor's callback (torbeRo_callback_url) does.
        server = RideServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        app.api = new API(app, server.url(), 5000);
    }

    @After
    public void stopServer() {
        // Pausing and destroying the maps ends their polling threads.
        for (ActivityController<ActivityMap> map : maps) {
            // Pause, stop, destroy, in the order the activity lifecycle requires.
            map.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds; background work
     * posts back to it.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15 s real-time limit; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advances the main looper's clock 20 ms each pass, so posted delays and timers fire;
            // the sleep lets background threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so work already posted runs at least once before the first
            // check.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** An active user signed in by phone, stored as the app stores it. */
    GetUserResponse signIn(String phone) {
        String id = server.addUser("Ana", "Test", "ana@example.com", phone);
        // The number is checked first, as the login screen does, before the code is verified.
        app.api.CheckIfPhoneNumberExists(phone);
        GetUserResponse user = app.api.VerifySMSCode(id, phone, server.smsCode(phone), "login");
        // Stored as JSON, the form LocalStorage.getUser reads back.
        new LocalStorage(app).setUser(user.ToJSON().toString());
        return user;
    }

    /** The map screen with a renderer standing in for Play services' (which never loads here). */
    ActivityMap startMap() {
        // The camera update factory gets a renderer too, before the screen starts building camera
        // updates.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) renderer(ICameraUpdateFactoryDelegate.class));
        ActivityController<ActivityMap> controller = Robolectric.buildActivity(ActivityMap.class).setup();
        maps.add(controller);
        // The location permission request the map makes is no screen of the app.
        shadowOf(controller.get()).getNextStartedActivity();
        // Replaces the map after setup, so every map call from here on is recorded in mapCalls.
        controller.get().googleMap = new GoogleMap((IGoogleMapDelegate) renderer(IGoogleMapDelegate.class));
        return controller.get();
    }

    private Object renderer(Class<?> type) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                StringBuilder call = new StringBuilder(method.getName());
                for (int i = 0; args != null && i < args.length; i++) {
                    call.append(' ').append(args[i]);
                }
                mapCalls.add(call.toString());
                Class<?> result = method.getReturnType();
                // An interface return value gets another recording proxy, so chained calls are
                // recorded too rather than hitting null.
                if (result.isInterface()) {
                    return renderer(result);
                }
                // A proxy returning null for a primitive return type throws a
                // NullPointerException, so these get false or zero.
                if (result == boolean.class) {
                    return false;
                }
                if (result == float.class || result == double.class || result == long.class) {
                    return result == float.class ? (Object) 0f : result == double.class ? (Object) 0d : (Object) 0L;
                }
                // Other object types get null.
                return result == int.class ? 0 : null;
            }
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Matches by prefix, so "addMarker" counts every recorded call whose method name starts with
     * it.
     */
    int countMapCalls(String prefix) {
        int count = 0;
        for (String call : mapCalls) {
            if (call.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    static Location location(double lat, double lng) {
        // Only latitude and longitude are set; time and accuracy stay at their defaults.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** The text of that view in the latest dialog; null while no dialog, or one without it (loading), shows. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog without that view gives null from findViewById, and so does this.
        TextView text = dialog == null ? null : dialog.findViewById(id);
        return text == null ? null : text.getText().toString();
    }
}
