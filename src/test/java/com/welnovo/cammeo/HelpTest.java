/*
 * Exercises the help screen against the ride server: contacts loaded for the signed-in user, the
 * mail chooser, the FAQ and legal pages opened in the app's web view, the complaint form, and the
 * case with no user. Expected contact values are fetched through the same API the screen uses.
 * loadedPage checks the URL the web view loads and also fetches that path from the server, so
 * tests can search the returned HTML.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welnovo.cammeo.API.Responses.GetCityContactsResponse;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Help's contacts, mail, FAQ and legal pages, praise and complaints, and version. */
public class HelpTest extends ScreenTestBase {

    /** The page the web view that help started loads, at server_url + path, as the ride server serves it. */
    private String loadedPage(Intent intent, String path) throws Exception {
        // Fails unless help started ActivityWebView.
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        // The web view must load server_url plus path. Fetching server.url() plus the same path
        // then returns the HTML that page would show.
        assertEquals(app.getString(R.string.server_url) + path, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        URLConnection page = new URL(server.url() + path).openConnection();
        assertEquals("text/html; charset=utf-8", page.getContentType());
        try (Scanner html = new Scanner(page.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return html.useDelimiter("\\A").next();
        }
    }

    @Test
    public void helpShowsContactsLinksItsPagesAndSendsAComplaint() throws Exception {
        // Fetched through the API first, so the expected email, phone and countries_groups_id come
        // from the server the screen queries.
        GetCityContactsResponse contacts = app.api.GetCityContacts(signIn(PHONE).user.id);
        ActivityHELP help = Robolectric.buildActivity(ActivityHELP.class).setup().get();
        TextView tvEmail = help.findViewById(R.id.tvEmail);
        // Contacts arrive asynchronously, so the test waits until the email field is filled.
        waitFor(() -> tvEmail.getText().length() > 0);
        assertEquals(contacts.email, tvEmail.getText().toString());
        assertEquals(contacts.phone_number, ((TextView) help.findViewById(R.id.tvPhoneNumber)).getText().toString());
        assertEquals("Cammeo 1.0", ((TextView) help.findViewById(R.id.tvVersion)).getText().toString());

        tvEmail.performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a mail intent whose data, as in a mailto: URI, has the contact email
        // as its scheme-specific part.
        assertEquals(contacts.email, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        help.findViewById(R.id.btnFAQ).performClick();
        String faq = loadedPage(shadowOf(help).getNextStartedActivity(), "FAQ");
        assertTrue(faq.contains(contacts.email) && faq.contains(contacts.phone_number));
        help.findViewById(R.id.btnLegalInformation).performClick();
        // The legal page path carries the countries_groups_id from the contacts response.
        String legal = loadedPage(shadowOf(help).getNextStartedActivity(), "LegalInformation?countries_groups_id=" + contacts.countries_groups_id);
        assertTrue(legal.contains("Sarajevo") && legal.contains(contacts.email) && legal.contains(contacts.phone_number));

        help.findViewById(R.id.btnPraiseAndComplaints).performClick();
        Intent feedback = shadowOf(help).getNextStartedActivity();
        ActivityPraiseAndComplaints form = Robolectric.buildActivity(ActivityPraiseAndComplaints.class, feedback).setup().get();
        form.findViewById(R.id.rbComplaint).performClick();
        ((EditText) form.findViewById(R.id.etMessage)).setText("The car was late");
        form.findViewById(R.id.btnSend).performClick();
        waitFor(form::isFinishing);
        // The server records the message with a "complaint: " prefix, chosen by the complaint
        // radio button.
        assertTrue(server.sentMessages().contains("complaint: The car was late"));
    }

    @Test
    public void withoutAStoredUserHelpOpensWithNoContacts() throws Exception {
        // With no user, the screen still opens and its loading dialog closes, but no contacts are
        // filled in.
        app.userResponse = null;
        ActivityHELP help = Robolectric.buildActivity(ActivityHELP.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", ((TextView) help.findViewById(R.id.tvEmail)).getText().toString());
    }
}
