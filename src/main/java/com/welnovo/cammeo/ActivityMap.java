/*
 * Runs the main map screen: it sets up a Google map, polls for nearby available cars while the
 * screen is in the foreground, and turns push notifications into dialogs or new screens. onCreate
 * gets the shared application object first, builds the helper panels around this activity and
 * loads the map asynchronously; googleMap stays null until that callback runs, so every map method
 * checks for null. A second short-lived thread centres the camera on the first usable location
 * fix. onResume sets the volatile running flag and starts one polling thread; each pass calls the
 * car API on that thread and applies the result on the UI thread. onPause and onDestroy clear the
 * flag, which ends the loop.
 */
package com.welnovo.cammeo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welnovo.cammeo.API.GcmKeepAlive;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.API.Responses.GetCardsResponse;
import com.welnovo.cammeo.API.Responses.GetUpdateApprovalResponse;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.MapActiveServiceHolder;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.ServiceAccepted;
import com.welnovo.cammeo.ActivityMapPckg.DrawerController;
import com.welnovo.cammeo.ActivityMapPckg.MapBottomBanner;
import com.welnovo.cammeo.ActivityMapPckg.MapEndLayout;
import com.welnovo.cammeo.ActivityMapPckg.MapObjects;
import com.welnovo.cammeo.ActivityMapPckg.MapServiceDetails;
import com.welnovo.cammeo.ActivityMapPckg.MapStartDestination;
import com.welnovo.cammeo.ActivityMapPckg.MarkerStartAddress;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogApproval;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.Dialogs.DialogOK;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONException;

public class ActivityMap extends AppCompatActivity {

    /**
     * Milliseconds slept after each polling pass, and once more after a pass fails with an
     * exception.
     */
    private final static int REFRESH_INTERVAL = 1000;
    /**
     * Zoom used by both camera-centring paths, bootLocation and SetMyLocation.
     */
    private static final float DEFAULT_MAP_ZOOM = 13.0f;

    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs, so ClearMapPadding, setMyLocationCircle, SetMyLocation and the
     * boot thread each check it before use.
     */
    public GoogleMap googleMap;

    public MapServiceDetails mapServiceDetails;
    public MapObjects mapObjects;
    public MapBottomBanner mapBottomBanner;
    public MapEndLayout mapEndLayout;
    public MapStartDestination mapStartDestination;
    public MapActiveServiceHolder mapActiveServiceHolder;
    public DrawerController drawerController;
    public ImageView imgMyLocation;
    public MarkerStartAddress markerStartAddress;
    public GlobalApplicationClass globalApplicationClass;

    /**
     * Holds the last response that was not a connection error, so a failed pass leaves the
     * previous cars and input state in place.
     */
    public GetAvailableCarsResponse getAvailableCarsResponse;
    /**
     * Written by the polling thread just before it posts to the UI thread; the posted runnable
     * reads this field when it runs, not a value captured at post time.
     */
    public GetAvailableCarsResponse tempAvailableCarsResponse;

    /**
     * Non-null while a polling thread exists; startBackgroundThread only creates a thread when
     * this is null, and the thread clears it on the way out.
     */
    private Thread backgroundThread;
    /**
     * Written on the UI thread and read by the polling thread, hence volatile.
     */
    private volatile boolean running=false;

    public DialogLoading dialogLoading = new DialogLoading();
    public GcmKeepAlive gcmKeepAlive;

    /**
     * Set by the first runnable of a BackgroundWorker and read by its second runnable to pick a
     * toast.
     */
    private GetUpdateApprovalResponse approvalResponse;
    private GetCardsResponse shareCardAcceptResponse;
    public DialogApproval dialogApproval;

    /**
     * Loop flag for the bootLocation thread: cleared after the first camera move and by onDestroy,
     * and set again when location permission is granted.
     */
    private volatile boolean boot_location = true;
    /**
     * False until the first camera-idle event, so that first event never writes the camera target
     * into the GPS listener.
     */
    private boolean gps_boot = false;

    /**
     * Created during field initialisation, which runs on the main thread, so the runnables posted
     * to it run on the main looper and may touch views.
     */
    private Handler markerAnimationHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //pan the window when the keyboard is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_map);

        // Resolves the application object before anything else, because bootLocation,
        // setUpOneSignal and the map callbacks all read globalApplicationClass.
        initGlobalApplicationClass();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mainMap);
        gcmKeepAlive = new GcmKeepAlive(ActivityMap.this);
        imgMyLocation = findViewById(R.id.imgMyLocation);

        // Each helper is built with this activity; the public fields let these helpers and this
        // class's methods reach one another.
        mapServiceDetails = new MapServiceDetails(ActivityMap.this);
        mapObjects = new MapObjects(ActivityMap.this);
        mapEndLayout = new MapEndLayout(ActivityMap.this);
        mapBottomBanner = new MapBottomBanner(ActivityMap.this);
        mapStartDestination = new MapStartDestination(ActivityMap.this);
        drawerController = new DrawerController(ActivityMap.this);
        mapActiveServiceHolder = new MapActiveServiceHolder(ActivityMap.this);
        markerStartAddress = new MarkerStartAddress(ActivityMap.this);

        drawerController.SetUser();


        // Map Load
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap gMap) {
                googleMap = gMap;
                googleMap.setBuildingsEnabled(true);
                googleMap.setIndoorEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Needs location permission; without it the SecurityException is swallowed, and
                // onRequestPermissionsResult calls this again after a grant.
                setMyLocationCircle(true);
                ClearMapPadding();

                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        // Each camera move posts a fresh runnable, so a drag queues many of them
                        // and each repositions the marker 500 ms after its own move.
                        if(markerStartAddress != null && markerStartAddress.isVisible()){
                            markerAnimationHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Point point = mapObjects.GetFromAddressMarker();
                                    // The marker is moved only while its screen point lies more
                                    // than 96 px above the top of the end layout; with a top of
                                    // 1200, y = 1100 moves it and y = 1110 does not, because 1110
                                    // < 1104 is false.
                                    if ( point != null && point.y < mapEndLayout.getLayoutTop() - 96 && markerStartAddress.getView() != null){
                                        markerStartAddress.setPosition(point);
                                    }
                                }
                            },500);
                        }
                    }
                });

                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

                    @Override
                    public void onCameraIdle() {

                        // While the start-destination panel is shown, the map centre where the
                        // camera settles becomes the location held by the GPS listener, except on
                        // the very first idle event.
                        if(mapStartDestination.isVisible() && gps_boot){
                            globalApplicationClass.gpsListener.setLocation(gMap.getCameraPosition().target);
                        }
                        gps_boot = true;

                    }
                });



            }
        });

        bootLocation();
        setUpOneSignal();
    }

    /**
     * Starts at most one polling thread; with a thread already alive it does nothing, and that
     * thread keeps looping as long as running is true.
     */
    private void startBackgroundThread() {

        if(backgroundThread == null){
            backgroundThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try{

                        // onResume sets running before the thread starts, so a pause that lands
                        // after that stops the loop at its next check.
                        // The loop ends when the activity pauses or is destroyed, or when the
                        // stored user is gone or no longer active; each pass costs one network
                        // call plus REFRESH_INTERVAL (1000 ms) of sleep.
                        while(running && globalApplicationClass.userResponse.user != null && globalApplicationClass.userResponse.user.active) {


                            // Polls only when a location is known and no service is active;
                            // otherwise the else branch hides favourites and disables the pickup
                            // inputs.
                            if (globalApplicationClass.gpsListener != null
                                    && globalApplicationClass.gpsListener.getLastKnownLocation() != null
                                    && mapActiveServiceHolder.serviceStatusResponse == null

                                    ) {

                                // Blocking network call made on the polling thread, with the
                                // latest known coordinates.
                                tempAvailableCarsResponse = globalApplicationClass.api.GetAvailableCars(globalApplicationClass.userResponse.user.id, globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(), globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude());

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {


                                        // A "connection-error" result changes nothing on screen,
                                        // so the last good state stays visible; any other response
                                        // also hides the no-GPS warning.
                                        if (!tempAvailableCarsResponse.response.equals("connection-error")) {

                                            getAvailableCarsResponse = tempAvailableCarsResponse;
                                            mapStartDestination.HideNoGPSWarning();
                                            // The recent-destinations list is shown only when the
                                            // panel is visible and the user has at least one
                                            // favourite.
                                            if( mapStartDestination.isVisible() && globalApplicationClass.userResponse.favorites.size() != 0 ) {
                                                mapStartDestination.layoutLastDestinations.setVisibility(View.VISIBLE);
                                            }

                                            // With no service group for this location, the pickup
                                            // inputs are disabled and the hint says the service is
                                            // unavailable.
                                            if (getAvailableCarsResponse.response.equals("group-not-found")) {

                                                mapStartDestination.etPickup.setHint(R.string.hint_service_not_available);
                                                mapStartDestination.etOrderPickupHouseNo.setEnabled(false);
                                                if(mapStartDestination.etPickup.isEnabled())mapStartDestination.etPickup.setEnabled(false);
                                                if(mapStartDestination.lvLastDestinations.isEnabled())mapStartDestination.lvLastDestinations.setEnabled(false);

                                            } else if (getAvailableCarsResponse.response.equals("ok")) {

                                                // The banner is loaded only while it is hidden, so a
                                                // later "ok" pass does not reload it.
                                                if(getAvailableCarsResponse.currentGroup != null && !mapBottomBanner.isVisible()) {mapBottomBanner.LoadBanner(getAvailableCarsResponse.currentGroup.countries_groups_id);}
                                                mapStartDestination.etPickup.setHint(R.string.where_you_wanna_go);
                                                // Each enable call is guarded by the current state,
                                                // so repeated passes only change inputs that are
                                                // actually disabled.
                                                if(!mapStartDestination.etPickup.isEnabled())mapStartDestination.etPickup.setEnabled(true);
                                                if(!mapStartDestination.lvLastDestinations.isEnabled())mapStartDestination.lvLastDestinations.setEnabled(true);
                                                if(!mapStartDestination.etOrderPickupHouseNo.isEnabled())mapStartDestination.etOrderPickupHouseNo.setEnabled(true);

                                                // Checked again on the UI thread, because this
                                                // runnable runs after the polling thread's own check
                                                // and a service may have become active in between.
                                                if( mapActiveServiceHolder.serviceStatusResponse == null)mapObjects.showAvailableCars(getAvailableCarsResponse.availableCars);
                                                else{

                                                    mapObjects.ClearAvailableCars();

                                                }

                                            }


                                         }
                                    }
                                });

                            }else{
                                // Reached when there is no GPS listener, no location yet, or an
                                // active service.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapStartDestination.layoutLastDestinations.setVisibility(View.GONE);
                                        // The no-GPS warning appears only when the location is
                                        // missing and no service is active; with an active service
                                        // it is hidden even without a fix.
                                        if(globalApplicationClass.gpsListener.getLastKnownLocation() == null && mapActiveServiceHolder.serviceStatusResponse == null
                                                ) {
                                            mapStartDestination.ShowNoGPSWarning();
                                        }else{
                                            mapStartDestination.HideNoGPSWarning();
                                        }

                                            // Both pickup inputs are disabled in either sub-case
                                            // until an "ok" pass enables them again.
                                            mapStartDestination.etOrderPickupHouseNo.setEnabled(false);
                                            mapStartDestination.etPickup.setEnabled(false);

                                    }
                                });

                            }

                            // Sleep by REFRESH_INTERVAL
                            sleep(REFRESH_INTERVAL);

                        }

                        // The field is cleared before the thread ends so that the next onResume
                        // can start a new thread; while it is non-null, startBackgroundThread does
                        // nothing.
                        backgroundThread = null;

                        // The activity closes only when the loop ended because the stored user is
                        // missing or inactive; a loop that ended on pause leaves the activity
                        // open.
                        if(globalApplicationClass.userResponse.user == null || ! globalApplicationClass.userResponse.user.active){
                            ActivityMap.this.finish();
                        }

                    }catch(Exception e){
                        // Cleared here too, so the next onResume starts polling again.
                        backgroundThread = null;
                        // Sleep by REFRESH_INTERVAL
                        sleep(REFRESH_INTERVAL);
                    }
                }
            });

            // Started after the field is assigned, so the thread's own null assignment on exit
            // always comes after this one.
            backgroundThread.start();
        }
    }

    /**
     * Initialises the push SDK once per application through the oneSignalInitiated flag, then
     * registers this activity's handlers on every call.
     */
    private void setUpOneSignal() {

        if (!globalApplicationClass.oneSignalInitiated) {


            // Opened notifications are stored on the application object for later handling, and
            // received ones go to the application, which forwards them to the listener set at the
            // end of this method.
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .disableGmsMissingPrompt(true)
                    .autoPromptLocation(false)
                    .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                        @Override
                        public void notificationOpened(OSNotificationOpenResult result) {
                            globalApplicationClass.pushNotification = result;
                        }
                    })
                    .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                        @Override
                        public void notificationReceived(OSNotification notification) {
                            globalApplicationClass.PushReceived(notification);
                        }
                    })
                    .init();

            OneSignal.userProvidedPrivacyConsent();
            // Links push delivery to the stored user id, so userResponse.user must already be
            // loaded by initGlobalApplicationClass.
            OneSignal.setExternalUserId(globalApplicationClass.userResponse.user.id);
            OneSignal.enableSound(true);
            globalApplicationClass.oneSignalInitiated = true;
        }

        // When push ids are known, a new thread broadcasts the keep-alive intents and sends the
        // push id to the server off the UI thread.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String push_id, String registrationId) {


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        gcmKeepAlive.broadcastIntents();
                        globalApplicationClass.api.UpdatePushID(globalApplicationClass.userResponse.user.id, push_id);
                    }
                }).start();
            }
        });

        // A notification opened from the tray is shown once with inTray true, which skips the
        // sound, and is then cleared so a later call does not show it again.
        if(globalApplicationClass.pushNotification != null){
            processPush(globalApplicationClass.pushNotification.notification, true);
            globalApplicationClass.pushNotification = null;
        }

        // Live pushes go through processPush on the UI thread with sound; onDestroy removes this
        // listener.
        globalApplicationClass.setOnPushReceived(new GlobalApplicationClass.OnPushReceived() {
            @Override
            public void onPushReceived(final OSNotification notification) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processPush(notification, false);
                    }
                });
            }
        });

    }

    /**
     * Picks a reaction from the payload's "action" value: a plain OK dialog when there is none, or
     * the card-share, web-content or update-approval flow; any other action does nothing.
     */
    private void processPush(final OSNotification notification, boolean inTray) {

        if (!inTray) {
            globalApplicationClass.sound.PlayNotificationSound();
        }

        if (notification.payload.additionalData == null || notification.payload.additionalData.isNull("action")) {
            // Just a push.

            DialogOK dialog = new DialogOK();
            dialog.ShowDialog(ActivityMap.this, "", notification.payload.body, null, true);

        } else {
            // Action or something else
            try {
                // getString throws JSONException when a key is missing, and the outer catch then
                // drops the push without showing anything.
                if (notification.payload.additionalData.getString("action").equals("card-share")) {
                    DialogConfirm dialogConfirm = new DialogConfirm();
                    dialogConfirm.ShowDialog(ActivityMap.this, getString(R.string.dialog_card_share_confirm_title), notification.payload.body, new Runnable() {
                        @Override
                        public void run() {

                            // The field starts with an instance, but it is created again here if
                            // it was ever cleared, before the loading dialog is shown.
                            if (dialogLoading == null) {
                                dialogLoading = new DialogLoading();
                            }
                            dialogLoading.ShowDialog(ActivityMap.this);
                            // The second runnable reads shareCardAcceptResponse, which the first
                            // one sets, after the API call has finished.
                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The sender id, this user's id and the card id all come
                                        // from the push payload.
                                        shareCardAcceptResponse = globalApplicationClass.api.CardShareAccept(notification.payload.additionalData.getString("from_user_id"), globalApplicationClass.userResponse.user.id, notification.payload.additionalData.getInt("cards_id"));
                                    } catch (Exception e) {
                                        // A fresh response, since none may have been assigned yet.
                                        shareCardAcceptResponse = new GetCardsResponse();
                                        shareCardAcceptResponse.response = "connection-error";
                                    }
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {

                                    dialogLoading.CloseDialog();

                                    // Each known response code maps to one toast; any other value
                                    // only closes the loading dialog.
                                    if (shareCardAcceptResponse.response.equals("connection-error")) {

                                        new Toast(ActivityMap.this, R.string.toast_connection_error, true);

                                    } else if (shareCardAcceptResponse.response.equals("invalid-phone_number")) {

                                        new Toast(ActivityMap.this, R.string.toast_card_share_invalid_phone_number, true);

                                    } else if (shareCardAcceptResponse.response.equals("location-not-found")) {

                                        new Toast(ActivityMap.this, R.string.toast_location_not_found, true);

                                    } else if (shareCardAcceptResponse.response.equals("users-same")) {

                                        new Toast(ActivityMap.this, R.string.toast_card_share_same_users, true);

                                    } else if (shareCardAcceptResponse.response.equals("ok")) {

                                        new Toast(ActivityMap.this, R.string.toast_card_share_accepted, false);
                                        // On success the returned cards replace the user's cards,
                                        // and the whole user is written back to local storage as
                                        // JSON.
                                        globalApplicationClass.userResponse.cards = shareCardAcceptResponse.cards;
                                        globalApplicationClass.localStorage.setUser(globalApplicationClass.userResponse.ToJSON().toString());

                                    }

                                }
                            }, ActivityMap.this);


                        }
                    }, null);
                } else if (notification.payload.additionalData.getString("action").equals("web-content")) {

                    // Opens the web view with both titles and the url taken straight from the
                    // payload.
                    startActivity(new Intent(ActivityMap.this, ActivityWebView.class)
                            .putExtra("title1", notification.payload.additionalData.getString("title1"))
                            .putExtra("title2", notification.payload.additionalData.getString("title2"))
                            .putExtra("type", ActivityWebView.TYPE_WEB_CONTENT)
                            .putExtra("url", notification.payload.additionalData.getString("url")));

                } else if (notification.payload.additionalData.getString("action").equals("service-update-approval")) {

                    // The approval dialog is built once and reused for later approval pushes; only
                    // its currency is refreshed on each push.
                    if (dialogApproval == null) {
                        dialogApproval = new DialogApproval(ActivityMap.this, globalApplicationClass.api, "", globalApplicationClass.userResponse.user.id);
                    }

                    dialogApproval.currency = notification.payload.additionalData.getString("currency");
                    // The two runnables handle accept and decline; both show the loading dialog,
                    // call the API through a BackgroundWorker and share the approvalResponse
                    // field.
                    dialogApproval.ShowDialog(getString(R.string.dialog_title_driver_wants_your_approval), notification.payload.additionalData.getInt("services_id"), new Runnable() {
                        @Override
                        public void run() {
                            if (dialogLoading == null) {
                                dialogLoading = new DialogLoading();
                            }
                            dialogLoading.ShowDialog(ActivityMap.this);
                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        approvalResponse = globalApplicationClass.api.AcceptUpdateApproval(globalApplicationClass.userResponse.user.id, notification.payload.additionalData.getInt("services_id"));
                                    } catch (Exception e) {
                                        approvalResponse = new GetUpdateApprovalResponse();
                                    }
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {

                                    dialogLoading.CloseDialog();
                                    // "connection-timeout" shows the connection-error toast,
                                    // "invalid-update-approval" shows the declined-timeout toast
                                    // and closes the dialog, and "ok" disables accept and closes
                                    // it; any other value leaves the dialog open.
                                    if (approvalResponse.response.equals("connection-timeout")) {

                                        new Toast(ActivityMap.this, R.string.toast_connection_error, true);

                                    } else if (approvalResponse.response.equals("invalid-update-approval")) {

                                        new Toast(ActivityMap.this, R.string.toast_service_update_approval_declined_timeout, true);
                                        dialogApproval.CloseDialog();

                                    } else if (approvalResponse.response.equals("ok")) {

                                        dialogApproval.setButtonAcceptEnabled(false);
                                        dialogApproval.CloseDialog();

                                    }
                                }
                            }, ActivityMap.this);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (dialogLoading == null) {
                                dialogLoading = new DialogLoading();
                            }
                            dialogLoading.ShowDialog(ActivityMap.this);
                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        approvalResponse = globalApplicationClass.api.DeclineUpdateApproval(globalApplicationClass.userResponse.user.id, notification.payload.additionalData.getInt("services_id"));

                                    } catch (Exception e) {
                                        approvalResponse = new GetUpdateApprovalResponse();
                                    }

                                }
                            }, new Runnable() {
                                @Override
                                public void run() {

                                    dialogLoading.CloseDialog();
                                    // Same mapping as the accept path, except that "ok" closes the
                                    // dialog without first disabling the accept button.
                                    if (approvalResponse.response.equals("connection-timeout")) {

                                        new Toast(ActivityMap.this, R.string.toast_connection_error, true);

                                    } else if (approvalResponse.response.equals("invalid-update-approval")) {

                                        new Toast(ActivityMap.this, R.string.toast_service_update_approval_declined_timeout, true);
                                        dialogApproval.CloseDialog();

                                    } else if (approvalResponse.response.equals("ok")) {

                                        dialogApproval.CloseDialog();

                                    }
                                }
                            }, ActivityMap.this);
                        }
                    }, false);

                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Does nothing before the map is ready.
     */
    public void ClearMapPadding(){
        if(googleMap != null) {
            googleMap.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * A SecurityException from a missing location permission is swallowed, so the blue dot simply
     * stays off.
     */
    public void setMyLocationCircle(boolean visible) {

        if (googleMap != null) {
            try {
                googleMap.setMyLocationEnabled(visible);
            }catch (SecurityException e){}
        }
    }

    /**
     * Polls every 500 ms until the map exists and a fix with a non-zero latitude is known, then
     * moves the camera on the UI thread and clears boot_location, which ends the loop.
     */
    private void bootLocation() {

        new Thread( new Runnable() {
            @Override
            public void run() {
                while(boot_location){

                    try{

                        if(globalApplicationClass.gpsListener != null
                                && globalApplicationClass.gpsListener.getLastKnownLocation() != null
                                && globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude() != 0
                                && googleMap != null
                                ){

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    googleMap.moveCamera(
                                            CameraUpdateFactory.newLatLngZoom(
                                                    new LatLng(
                                                            globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(),
                                                            globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude()),
                                                    DEFAULT_MAP_ZOOM));


                                    boot_location = false;
                                }
                            });

                        }
                        // Any exception in a pass is swallowed and the loop simply tries again.
                        Thread.sleep(500);
                    }catch (Exception e){}
                }
            }
        }).start();

        // Installed again each time bootLocation runs, replacing the earlier listener; a tap asks
        // for a fresh GPS reading and then re-centres the map with animation.
        imgMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalApplicationClass.gpsListener.refreshGPSLocation();
                SetMyLocation(true);
            }
        });
    }

    /**
     * Uses the same guards as the boot thread, then moves or animates the camera 100 ms later; the
     * location is read again when the delayed runnable runs.
     */
    public void SetMyLocation(final boolean animate) {
        if (
                googleMap != null
                && globalApplicationClass.gpsListener != null
                && globalApplicationClass.gpsListener.getLastKnownLocation() != null
                && globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude() != 0
                ) {
            // The Handler is bound to the calling thread's looper, so this must be called from a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!animate) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(), globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude()), DEFAULT_MAP_ZOOM));
                    else googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(), globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude()), DEFAULT_MAP_ZOOM));
                }
            }, 100);
        }
    }

    /**
     * Back closes the innermost open layer first, checked in this order: drawer, service type
     * details, full-height accepted service, service details, end layout; only when none is open
     * does it ask whether to exit.
     */
    @Override
    public void onBackPressed() {

        if(drawerController.isDrawerOpened()){

            drawerController.closeDrawer();

        }else if(mapEndLayout.mapServiceTypeDetails.isVisible()){

            mapEndLayout.mapServiceTypeDetails.Close();

        }else if(mapActiveServiceHolder.serviceAccepted.isVisible() && mapActiveServiceHolder.serviceAccepted.isFullHeight()){

            // A full-height accepted-service panel is shown again with LAYOUT_MARGIN_FULL instead
            // of back leaving the screen.
            mapActiveServiceHolder.serviceAccepted.Show(ServiceAccepted.LAYOUT_MARGIN_FULL, true);

        }else if(mapServiceDetails.isVisible()){

            mapServiceDetails.Close(false);

        }else if (mapEndLayout.isVisible()) {

            // Leaving the end layout also hides the banner and returns to the start-destination
            // panel.
            mapEndLayout.Hide();
            mapBottomBanner.setBannerVisibility(View.GONE);
            mapStartDestination.Show();

        }else {

            new DialogConfirm().ShowDialog(ActivityMap.this, getString(R.string.dialog_exit_app_title), getString(R.string.dialog_exit_app_message), new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.finish();
                }
            }, null);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the first call this only refreshes the error-reporting user, because the
        // application object is already set.
        initGlobalApplicationClass();

        // Setting running before the start check lets an existing thread that is still alive after
        // a quick pause and resume keep looping instead of being replaced.
        running = true;
        startBackgroundThread();

        // drawerController is set in onCreate, so this only rebuilds it if it is ever null.
        if(drawerController == null){
            drawerController = new DrawerController(ActivityMap.this);
            drawerController.SetUser();
        }

        // Refreshes favourites, which may have changed while another screen was open.
        if(mapStartDestination != null && mapStartDestination.isVisible()){
            mapStartDestination.showFavorites();
        }
    }

    /**
     * The first call gets the application object, asks for location permission when needed,
     * initialises the application and loads the user from local storage if none is held; every
     * call updates the error-reporting user.
     */
    private void initGlobalApplicationClass() {

        if(globalApplicationClass == null) {

            globalApplicationClass = (GlobalApplicationClass) getApplication();
            // On API 23 and later both coarse and fine location are checked, and a missing grant
            // for either starts the request; the answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, GlobalApplicationClass.GPS_PERMISSION, getResources().getInteger(R.integer.INTENT_REQUEST_PERMISSIONS));
            }
            globalApplicationClass.Init(ActivityMap.this);


            if(globalApplicationClass.userResponse == null)globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser();
        }

        globalApplicationClass.SetSentryUser();


    }

    @Override
    public void onPause() {
        super.onPause();
        // The polling thread ends at its next loop check, so the pass in progress may still finish
        // and post its UI update.
        running = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Ends the camera centring that waits for a first fix, and lets the application drop
        // this activity's push listener.
        boot_location = false;
        // Removes this activity's listener so pushes are no longer delivered to it.
        globalApplicationClass.setOnPushReceived(null);
    }

    /**
     * Swallows interruption, so a sleep can end early without any signal to the caller.
     */
    private void sleep(int time) {

        try {
            Thread.sleep(time);
        } catch (Exception e) { }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Cancelled results are ignored.
        if(resultCode == RESULT_OK){

            // Pickup and destination results are handled alike: with no active service the address
            // markers are cleared and the end layout is shown.
            if(requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_PICKUP)){

                if( mapActiveServiceHolder.serviceStatusResponse == null) {
                    mapObjects.ClearAddressMarkers();
                    mapEndLayout.Show(true);
                }

            }else if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION)) {

                if( mapActiveServiceHolder.serviceStatusResponse == null) {
                    mapObjects.ClearAddressMarkers();
                    mapEndLayout.Show(true);
                }

            }else if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_PAYMENT_METHOD)) {

                // Reloads the payment method on the end layout after a selection.
                mapEndLayout.SetPaymentMethod();

            } else if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_PROMOTIONS)) {

                // The end layout is redrawn only if it is still visible.
                if(mapEndLayout != null && mapEndLayout.isVisible()){
                    mapEndLayout.Show(false);
                }
            }
        }
    }

    /**
     * Ignores the request code and the grant arrays and re-checks both permissions directly, so it
     * reacts to any permission result once both are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            globalApplicationClass.gpsListener.requestLocationUpdates();
            setMyLocationCircle(true);

            // The flag must be set again before restarting, since the boot loop exits as soon as
            // it is false.
            boot_location = true;
            bootLocation();
        }
    }


}
