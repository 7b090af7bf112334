package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welnovo.cammeo.API.Responses.GetCityContactsResponse;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job A10: help's contacts, mail, FAQ and legal pages, praise and complaints, and version. */
public class HelpTest extends ScreenTestBase {

    /** The page the web view that help started loads. */
    private static String loadedPage(Intent intent) {
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void helpShowsContactsLinksItsPagesAndSendsAComplaint() throws Exception {
        GetCityContactsResponse contacts = app.api.GetCityContacts(signIn(PHONE).user.id);
        ActivityHELP help = Robolectric.buildActivity(ActivityHELP.class).setup().get();
        TextView tvEmail = help.findViewById(R.id.tvEmail);
        waitFor(() -> tvEmail.getText().length() > 0);
        assertEquals(contacts.email, tvEmail.getText().toString());
        assertEquals(contacts.phone_number, ((TextView) help.findViewById(R.id.tvPhoneNumber)).getText().toString());
        assertEquals("Cammeo 1.0", ((TextView) help.findViewById(R.id.tvVersion)).getText().toString());

        tvEmail.performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(contacts.email, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        help.findViewById(R.id.btnFAQ).performClick();
        assertEquals(app.getString(R.string.server_url) + "FAQ", loadedPage(shadowOf(help).getNextStartedActivity()));
        help.findViewById(R.id.btnLegalInformation).performClick();
        assertEquals(app.getString(R.string.server_url) + "LegalInformation?countries_groups_id=" + contacts.countries_groups_id,
                loadedPage(shadowOf(help).getNextStartedActivity()));

        help.findViewById(R.id.btnPraiseAndComplaints).performClick();
        Intent feedback = shadowOf(help).getNextStartedActivity();
        ActivityPraiseAndComplaints form = Robolectric.buildActivity(ActivityPraiseAndComplaints.class, feedback).setup().get();
        form.findViewById(R.id.rbComplaint).performClick();
        ((EditText) form.findViewById(R.id.etMessage)).setText("The car was late");
        form.findViewById(R.id.btnSend).performClick();
        waitFor(form::isFinishing);
        assertTrue(server.sentMessages().contains("complaint: The car was late"));
    }
}
