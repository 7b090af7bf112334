/*
 * Application subclass that holds app-wide shared state: local storage, the API client, the GPS
 * listener, the current user response, the ride order being built and a pending push result. Init
 * must run with a context before the sound helper or those members are used. It creates each
 * member only once, but it clears the order holder and replaces the stored context on every call.
 * The remaining methods are stateless helpers for permissions, distance, sharing, slide
 * animations, dialing, the keyboard and dp conversion, plus a conversion of the user's favorites
 * and forwarding of push notifications to one registered listener.
 */
package com.welnovo.cammeo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;

import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.GPSListener;
import com.welnovo.cammeo.AppClasses.LocalStorage;
import com.google.android.gms.maps.model.LatLng;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.util.ArrayList;
import java.util.List;

public class GlobalApplicationClass extends Application {

    /**
     * HasPermissions requires every entry to be granted, and RequestPermissions asks for all of
     * them together.
     */
    public static String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static String[] GPS_PERMISSION = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Null until Init runs, and replaced by each later Init call. Sound plays through whichever
     * context was set last.
     */
    private Context context;

    /**
     * Used as a duration in milliseconds when passed as the length to AnimateLayoutEntry.
     */
    public static final int ANIM_LENGTH_BOTTOM_UP = 250;
    /**
     * Select the start offset in AnimateLayoutEntry; any other value makes that method do nothing.
     */
    public static final int DIRECTION_BOTTOM_UP = 1;
    public static final int DIRECTION_UP_BOTTOM = 2;
    public static final int DIRECTION_LEFT_RIGHT = 3;
    public static final int DIRECTION_RIGHT_LEFT = 4;

    public LocalStorage localStorage;
    public API api;
    public GPSListener gpsListener;
    /**
     * Must be set before getFavoritesAsAutocomplete is called, because that method reads it
     * without a null check. SetSentryUser tolerates a null value.
     */
    public GetUserResponse userResponse;
    /**
     * Created once and reset in place by Init, so references held elsewhere stay valid.
     */
    public NewServiceHolder newServiceHolder = new NewServiceHolder();
    public OSNotificationOpenResult pushNotification;

    public Sound sound = new Sound();

    public boolean oneSignalInitiated = false;

    /**
     * Inner class, so it reaches the outer context field.
     */
    public class Sound {
        public void PlayNotificationSound() {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Any failure, including a null ringtone, is printed and ignored.
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Members are created only while they are null. Repeated calls from different activities
     * therefore keep the objects built from the first context, even though this.context moves to
     * the newest one.
     */
    public void Init(Context context) {
        this.context = context;

        try {
            // A failure here is ignored so that the rest of Init still runs.
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Exception e) {
        }

        if (localStorage == null) {
            this.localStorage = new LocalStorage(context);
        }

        if (api == null) {
            this.api = new API(context, context.getString(R.string.server_url), 5000);
        }

        if (gpsListener == null) {
            this.gpsListener = new GPSListener(context);
        }

        // Runs on every call, so calling Init again discards any order in progress.
        this.newServiceHolder.Clear();
    }

    /**
     * Returns true without checking below Android 6 or when the context is null. Otherwise it
     * returns false at the first permission that is not granted.
     */
    public boolean HasPermissions(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                .M && context != null) {
            for (String permission : PERMISSIONS) {
                if (!CheckPermission(context, permission))
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the distance in meters as computed by Location.distanceTo. The provider names are
     * labels only and do not affect the result.
     */
    public float DistanceBetween(LatLng a, LatLng b) {

        Location loc1 = new Location("point A");
        loc1.setLatitude(a.latitude);
        loc1.setLongitude(a.longitude);

        Location loc2 = new Location("point B");
        loc2.setLatitude(b.latitude);
        loc2.setLongitude(b.longitude);

        return loc1.distanceTo(loc2);
    }

    /**
     * Below Android 6, permissions are granted at install, so this always returns true there.
     */
    public boolean CheckPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                .M && ActivityCompat.checkSelfPermission(context, permission) != PackageManager
                .PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Compares case-insensitively: "Work" and "WORK" both give the work label, and any unknown
     * type gives the "other" label. A null fav_type throws.
     */
    public static String GetFavoriteType(Context context, String fav_type) {

        String result = context.getString(R.string.favorite_type_other);

        if (fav_type.toUpperCase().equals("HOME")) {
            result = context.getString(R.string.favorite_type_home);
        } else if (fav_type.toUpperCase().equals("WORK")) {
            result = context.getString(R.string.favorite_type_work);
        } else if (fav_type.toUpperCase().equals("ADD")) {
            result = context.getString(R.string.add_new_favorite);
        }

        return result;
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult under the request code read
     * from resources.
     */
    public void RequestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, activity.getResources()
                .getInteger(R
                        .integer.INTENT_REQUEST_PERMISSIONS));
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public void Share(Context context, String title, String content) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        ((Activity) context).startActivity(sendIntent);
    }

    // LAYOUT ENTRY ANIMATION
    public void AnimateLayoutEntry(int direction, int length, final View layout, final Runnable cb) {

        // Offsets are fractions of the view's own size. Bottom-up starts one height below and ends
        // in place, up-bottom moves from its place down by one height, left-right starts one width
        // to the right, and right-left starts one width to the left. Any other direction changes
        // nothing, and cb never runs.
        TranslateAnimation animate = null;

        // For example, a 200 px tall view with fromY 1F starts 200 px below its final position.
        if (direction == DIRECTION_BOTTOM_UP) {
            animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation
                    .RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 1F, Animation
                    .RELATIVE_TO_SELF, 0F);
        } else if (direction == DIRECTION_UP_BOTTOM) {
            animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation
                    .RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation
                    .RELATIVE_TO_SELF, 1F);

        } else if (direction == DIRECTION_LEFT_RIGHT) {
            animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1F, Animation
                    .RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation
                    .RELATIVE_TO_SELF, 0F);

        } else if (direction == DIRECTION_RIGHT_LEFT) {
            animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1F, Animation
                    .RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation
                    .RELATIVE_TO_SELF, 0F);
        }

        // The view is hidden when the animation starts and becomes visible only when it ends, just
        // before cb runs.
        if (animate != null) {
            layout.setVisibility(View.INVISIBLE);

            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    layout.setVisibility(View.VISIBLE);

                    if (cb != null) {
                        cb.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            animate.setDuration(length);

            layout.startAnimation(animate);
        }
    }

    /**
     * If userResponse or its user is null, the exception is swallowed and no user is set.
     */
    public void SetSentryUser() {
        try {
            Sentry.getContext()
                    .setUser(new UserBuilder()
                            .setEmail(userResponse.user.email).setId(userResponse.user.id)
                            .build());
        } catch (Exception ee) {
        }
    }

    public void dialNumber(Context context, String phone) {

        // Without CALL_PHONE, this only requests the permission and does not dial, so the caller
        // must call again once it is granted. In this branch the context must be an Activity.
        if (!CheckPermission(context, Manifest.permission.CALL_PHONE)) {

            // Request runtime permission
            ActivityCompat.requestPermissions((Activity) context, new String[]
                    {Manifest.permission.CALL_PHONE}, ((Activity) context).getResources()
                    .getInteger(R.integer.INTENT_REQUEST_PERMISSIONS));

        } else {

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // For example, phone "123" gives the URI "tel:123".
            callIntent.setData(Uri.parse("tel:" + phone));

            try {
                context.startActivity(callIntent);

            } catch (SecurityException se) {
                // The exception is logged, and the call is dropped without any notice to the user.
                Log.e("Cammeo", "Dial security exception: " + se.getMessage());
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, this falls back to a new View that is not attached to any window.
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the application's own resources, while DpToPx reads them from the given context.
     */
    public int dpToPx(int dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At density 2.0, 10 dp gives 20 px, with the fraction cut off.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static int DpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Copies each favorite into an autocomplete item tagged with type "favorite" and poi_type 0.
     * The display name is the raw favorite_type, not the localized label from GetFavoriteType.
     */
    public List<AutoCompleteItem> getFavoritesAsAutocomplete() {

        List<AutoCompleteItem> result = new ArrayList<>();

        for (FavoriteItem fav : userResponse.favorites) {

            AutoCompleteItem item = new AutoCompleteItem();
            item.city = fav.city;
            item.display_name = fav.favorite_type;
            item.house_no = fav.house_no;
            item.lat = fav.lat;
            item.lng = fav.lng;
            item.poi_type = 0;
            item.street = fav.street;
            item.type = "favorite";
            item.id = fav.id;

            result.add(item);
        }

        return result;
    }

    /**
     * Only one listener is held: setOnPushReceived replaces any earlier one, and passing null
     * clears it.
     */
    public interface OnPushReceived {
        void onPushReceived(OSNotification payload);
    }

    private OnPushReceived mOnPushReceived;

    public void setOnPushReceived(OnPushReceived onPushReceived) {
        mOnPushReceived = onPushReceived;
    }

    /**
     * With no listener set, the payload is dropped.
     */
    public void PushReceived(OSNotification payload) {
        if (mOnPushReceived != null) {
            mOnPushReceived.onPushReceived(payload);
        }
    }
}
