/*
 * Drives the payment-methods screen and the card form against the ride server, with a payments
 * server as its card processor. The first test follows one signed-in user from a card already
 * shared with one user, through sharing it with another number, to adding a card through the SDK's
 * vault checkout page. The second test checks that refused processor credentials stop the form
 * with the connection-error toast. Each test starts its own payments server, and stopPayments
 * shuts it down afterwards. The ride server, signIn, waitFor and dialogText come from
 * ScreenTestBase.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.Customer;
import com.torbero.sdk.PaymentsStandIn;
import com.torbero.sdk.vault.VaultActivity;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.LocalStorage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The cards list, a card's users, sharing, and adding a card through the SDK's vault. */
public class CardsTest extends ScreenTestBase {

    /**
     * Assigned at the start of each test and stopped after it.
     */
    private PaymentsServer payments;

    @After
    public void stopPayments() {
        payments.stop();
    }

    /**
     * Also used by OrderCardsRulesTest. Puts the user and a fresh LocalStorage on the application
     * before building the screen, so the screen's setup sees this user.
     */
    static ActivityPaymentMethods openCards(ScreenTestBase test, GetUserResponse user) {
        test.app.userResponse = user;
        test.app.localStorage = new LocalStorage(test.app);
        return Robolectric.buildActivity(ActivityPaymentMethods.class).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void cardsListShareAndAddThroughTheVault() throws Exception {
        payments = PaymentsServer.start(PaymentsStandIn.port());
        // The ride server hands card work to this payments server, which the vault steps below
        // depend on.
        server.useCardProcessor(payments);
        GetUserResponse ana = signIn(PHONE);
        String ben = server.addUser("Ben", "Test", "ben@example.com", "+38761000002");
        String cleo = server.addUser("Cleo", "Test", "cleo@example.com", "+38761000003");
        int card = server.addCard(ana.user.id, "VISA", "**** 1111");
        // The card is shared with the second user's number and accepted through the API, so the
        // list opens with one card shared with one user.
        app.api.CardShare(ana.user.id, card, "+38761000002");
        app.api.CardShareAccept(ana.user.id, ben, card);

        ActivityPaymentMethods cards = openCards(this, ana);
        ListView lvCards = cards.findViewById(R.id.lvCards);
        waitFor(() -> lvCards.getCount() == 1);
        // Opened without the "select" extra, the screen hides the cash row.
        assertEquals(View.GONE, cards.findViewById(R.id.tvPaymentCash).getVisibility());
        // getView with a null convertView builds a fresh row from the adapter, so its child views
        // can be clicked without a laid-out list.
        View row = lvCards.getAdapter().getView(0, null, lvCards);
        TextView shared = row.findViewById(R.id.tvSharedUserCount);
        assertEquals("Shared with 1 users", shared.getText().toString());

        shared.performClick();
        // The shared-count label opens a dialog listing each card user as "name, phone".
        waitFor(() -> "Ben Test, +38761000002".equals(dialogText(R.id.tvDialogMessage)));

        row.findViewById(R.id.imgShareCard).performClick();
        Spinner prefix = cards.findViewById(R.id.spinnerSharePhonePrefix);
        // The prefix is chosen by the position of "+387" in the API's country-code list, so that
        // list and the spinner's items must be in the same order.
        prefix.setSelection(Arrays.asList(app.api.getCountryCodes(app)).indexOf("+387"));
        type(cards, R.id.etSharePhoneNumber, "061 000 003");
        cards.findViewById(R.id.btnShareCard).performClick();
        waitFor(() -> app.getString(R.string.toast_card_shared).equals(ShadowToast.getTextOfLatestToast()));
        // The third user can accept the card, which confirms that the share above reached the
        // server.
        assertEquals("ok", app.api.CardShareAccept(ana.user.id, cleo, card).response);

        cards.findViewById(R.id.btnAddNewCard).performClick();
        waitFor(() -> shadowOf(cards).peekNextStartedActivityForResult() != null);
        Intent edit = shadowOf(cards).getNextStartedActivityForResult().intent;
        // The add button passes the processor name to the card form in the "processor" extra.
        assertEquals("torbeRo", edit.getStringExtra("processor"));
        ActivityCreditCardEdit form = Robolectric.buildActivity(ActivityCreditCardEdit.class, edit).setup().get();
        type(form, R.id.etFullName, "Ana Test");
        type(form, R.id.etPostalCode, "71000");
        type(form, R.id.etCity, "Sarajevo");
        form.findViewById(R.id.btnAddCard).performClick();
        // With the street empty, the form refuses with a toast and moves focus to the street field
        // instead of starting the vault.
        assertEquals(app.getString(R.string.toast_street_not_entered), ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.etStreet).hasFocus());

        type(form, R.id.etStreet, "Ferhadija 12");
        form.findViewById(R.id.btnAddCard).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent vault = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(VaultActivity.class.getName(), vault.getComponent().getClassName());
        // peek left the queued start in place, so getNextStartedActivityForResult reads the same
        // start here and removes it. Its request code must be INTENT_TORBERO_VAULT.
        assertEquals(app.getResources().getInteger(R.integer.INTENT_TORBERO_VAULT), shadowOf(form).getNextStartedActivityForResult().requestCode);
        // The vault is keyed by the ride-server user id. Its Customer carries the address typed
        // into the form and the signed-in phone.
        assertEquals(ana.user.id, vault.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_EXTERNAL_ID"));
        Customer customer = vault.getParcelableExtra("com.torbero.sdk.extra.EXTRA_VAULT_CUSTOMER");
        assertEquals("Ferhadija 12", customer.getAddress());
        assertEquals(PHONE, customer.getPhone());

        // The checkout page stores the card and the processor posts it to the ride server; then the
        // page tells the vault's JavaScript bridge.
        Activity vaultActivity = Robolectric.buildActivity(VaultActivity.class, vault).setup().get();
        WebView page = vaultActivity.findViewById(com.torbero.sdk.R.id.vault_webview);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The checkout session is the last path segment of the page URL. Completing it on the
        // payments server with a brand and last four digits returns HTTP 200.
        assertEquals(200, payments.completeVaultPayment(Uri.parse(shadowOf(page).getLastLoadedUrl()).getLastPathSegment(), "MASTERCARD", "4444"));
        Object bridge = shadowOf(page).getJavascriptInterface("TorbeRoApp");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets reflection call postMessage even when the bridge's class is not
        // public.
        postMessage.setAccessible(true);
        // A success message followed by a closed message ends the vault activity with RESULT_OK.
        postMessage.invoke(bridge, "{\"status\":\"success\"}");
        postMessage.invoke(bridge, "{\"status\":\"closed\"}");
        assertEquals(Activity.RESULT_OK, shadowOf(vaultActivity).getResultCode());

        // Results are passed back by hand, innermost first: from the vault to the form, then from
        // the form to the cards list, which then reloads to two cards.
        shadowOf(form).receiveResult(vault, shadowOf(vaultActivity).getResultCode(), shadowOf(vaultActivity).getResultIntent());
        assertTrue(form.isFinishing());
        shadowOf(cards).receiveResult(edit, shadowOf(form).getResultCode(), null);
        waitFor(() -> lvCards.getCount() == 2);
        View added = lvCards.getAdapter().getView(1, null, lvCards);
        // Brand and masked PAN of the new card, joined with one space.
        assertEquals("MASTERCARD **** 4444", ((TextView) added.findViewById(R.id.tvCardBrand)).getText() + " "
                + ((TextView) added.findViewById(R.id.tvCardPAN)).getText());
    }

    @Test
    public void refusedProcessorCredentialsGiveTheConnectionErrorToast() throws Exception {
        payments = PaymentsServer.start(PaymentsStandIn.port());
        app.userResponse = signIn(PHONE);
        // A user the ride server does not know is refused the credentials.
        app.userResponse.user.id = "unknown";
        ActivityCreditCardEdit form = Robolectric.buildActivity(ActivityCreditCardEdit.class,
                new Intent(app, ActivityCreditCardEdit.class).putExtra("processor", "torbeRo")).setup().get();
        type(form, R.id.etFullName, "Ana Test");
        type(form, R.id.etStreet, "Ferhadija 12");
        type(form, R.id.etPostalCode, "71000");
        type(form, R.id.etCity, "Sarajevo");
        form.findViewById(R.id.btnAddCard).performClick();
        waitFor(() -> app.getString(R.string.toast_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal happens before any vault activity is started.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
    }
}
