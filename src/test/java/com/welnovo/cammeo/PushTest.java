/*
 * Feeds OneSignal notifications into the running app through the library's received and opened
 * handlers, and checks what the map screen does with each kind. A plain body becomes a dialog
 * message. The action field in additionalData selects a card-share confirmation, a web page, or a
 * route-change approval. receive signs in and starts the map before the push arrives. The last
 * test checks that starting the map sends the push id to the server.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.AppClasses.LocalStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pushes reaching the map, and the push id reaching the server. */
public class PushTest extends ScreenTestBase {

    /**
     * A null data argument leaves additionalData null, which is the plain-message case the first
     * test uses.
     */
    private static OSNotification push(String body, String data) throws Exception {
        OSNotification notification = new OSNotification();
        notification.payload.body = body;
        notification.payload.additionalData = data == null ? null : new JSONObject(data);
        return notification;
    }

    private ActivityMap receive(OSNotification notification) throws Exception {
        signIn(PHONE);
        ActivityMap map = startMap();
        OneSignal.handleNotificationReceived(notification);
        return map;
    }

    @Test
    public void plainPushShowsItsMessage() throws Exception {
        receive(push("Your ride is on its way", null));
        // The message dialog appears only after main-looper work runs, so its text is polled
        // rather than read at once.
        waitFor(() -> "Your ride is on its way".equals(dialogText(R.id.tvDialogMessage)));
    }

    @Test
    public void pushOpenedFromTheTrayIsHandledOnce() throws Exception {
        signIn(PHONE);
        startMap();
        // An opened push is parked in app.pushNotification, not shown at once. The next map start
        // shows it and clears the field, so it appears only once.
        OneSignal.handleNotificationOpened(push("Opened from the tray", null));
        waitFor(() -> app.pushNotification != null);
        // The tap on the push opens the map again.
        startMap();
        assertEquals("Opened from the tray", dialogText(R.id.tvDialogMessage));
        assertNull(app.pushNotification);
    }

    @Test
    public void confirmedCardShareIsAcceptedAndTheCardsStored() throws Exception {
        String owner = server.addUser("Owner", "Card", "owner@example.com", "+38761000002");
        int cards_id = server.addCard(owner, "VISA", "4111 **** 1111");
        String data = "{\"action\":\"card-share\",\"from_user_id\":\"" + owner + "\",\"cards_id\":" + cards_id + "}";
        receive(push("Owner shares a card with you", data));
        // The share is also made on the server, so the confirmation later has a share to accept.
        assertEquals("ok", app.api.CardShare(owner, cards_id, PHONE).response);

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.dialog_card_share_confirm_title), dialogText(R.id.tvDialogTitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();
        waitFor(() -> app.getString(R.string.toast_card_share_accepted).equals(ShadowToast.getTextOfLatestToast()));
        // Accepting stores the shared card both in the in-memory user and in LocalStorage.
        assertEquals(cards_id, app.userResponse.cards.get(0).id);
        assertEquals(cards_id, new LocalStorage(app).getUser().cards.get(0).id);
    }

    @Test
    public void cardShareWithoutItsSenderGivesTheConnectionErrorToast() throws Exception {
        // The data has no from_user_id, so confirming ends in the generic connection-error toast.
        receive(push("A card is shared with you", "{\"action\":\"card-share\",\"cards_id\":1}"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();
        waitFor(() -> app.getString(R.string.toast_connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webContentPushOpensTheWebView() throws Exception {
        ActivityMap map = receive(push("News", "{\"action\":\"web-content\",\"title1\":\"News\",\"title2\":\"Today\","
                + "\"url\":\"https://example.com/news\"}"));
        // A web-content push starts another activity instead of a dialog. That intent builds the
        // web view, which loads the push's url.
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        assertEquals("https://example.com/news", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void updateApprovalIsAcceptedThenDeclined() throws Exception {
        String user_id = signIn(PHONE).user.id;
        NewServiceHolder ride = new NewServiceHolder();
        ride.Clear();
        ride.from_lat = 43.8563;
        ride.from_lng = 18.4131;
        ride.countries_groups_id = 1;
        ride.destinations.add(new DestinationAddress("Ferhadija", "12", "Sarajevo", 43.8590, 18.4244));
        int services_id = app.api.NewService(user_id, ride).services_id;
        ActivityMap map = startMap();
        String data = "{\"action\":\"service-update-approval\",\"currency\":\"BAM\",\"services_id\":" + services_id + "}";

        // Each round starts with a new request on the server, so the decision read after each
        // answer belongs to that round.
        server.requestUpdateApproval(services_id);
        OneSignal.handleNotificationReceived(push("The driver asks to change the route", data));
        waitFor(() -> map.dialogApproval != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogAccept).performClick();
        // The answer closes the loading dialog and the approval dialog together.
        waitFor(() -> "accepted".equals(server.approvalDecision(services_id)) && !ShadowDialog.getLatestDialog().isShowing());

        server.requestUpdateApproval(services_id);
        OneSignal.handleNotificationReceived(push("The driver asks to change the route", data));
        // On the second round dialogApproval is already set, so the test waits for the latest
        // dialog to be showing instead.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogDecline).performClick();
        waitFor(() -> "declined".equals(server.approvalDecision(services_id)));
    }

    @Test
    public void pushIdReachesTheServer() throws Exception {
        String user_id = signIn(PHONE).user.id;
        startMap();
        // The push id reaches the server some time after the map starts, so the server is polled
        // for it.
        waitFor(() -> server.lastPushId(user_id) != null);
        assertTrue(app.oneSignalInitiated);
    }
}
