/*
 * Shows the help screen: support contacts for the signed-in user, links to the FAQ, legal
 * information and praise-and-complaints screens, and the app version. onCreate first makes sure
 * the application state and user are loaded, then fetches the city contacts in the background
 * behind a loading dialog and fills the email and phone fields from the reply. The phone tap and
 * the two lower links read the stored reply directly, so they rely on the fetch having finished.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetCityContactsResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityHELP extends AppCompatActivity {

    // region variables
    private GlobalApplicationClass globalApplicationClass;
    private TextView tvPhoneNumber, tvEmail;
    private RelativeLayout layoutFAQ, layoutLegalInformation, layoutPraiseAndComplaints;

    private DialogLoading dialogLoading;
    /**
     * Null until the background task assigns it. The after-task and several click listeners read
     * it afterwards.
     */
    private GetCityContactsResponse cityContactsResponse;
    // endregion


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        globalApplicationClass = ((GlobalApplicationClass) this.getApplication());

        tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        tvEmail = findViewById(R.id.tvEmail);
        layoutFAQ = findViewById(R.id.btnFAQ);
        layoutLegalInformation = findViewById(R.id.btnLegalInformation);
        layoutPraiseAndComplaints = findViewById(R.id.btnPraiseAndComplaints);


        dialogLoading = new DialogLoading();

        // Init runs only when local storage is missing, so that getUser below has storage to read
        // from.
        if (globalApplicationClass.localStorage == null)
            globalApplicationClass.Init(this);

        // Restores the user from local storage. A failure leaves userResponse null, and the
        // contacts request below is then not sent.
        if (globalApplicationClass.userResponse == null) {
            try {
                globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser();
            } catch (Exception error) {

            }
        }


        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });


        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the mailto address from the displayed text, which is empty after a failed
                // fetch.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", tvEmail.getText().toString(), null));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
            }
        });


        tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the number from the stored reply rather than the text shown on screen.
                globalApplicationClass.dialNumber(ActivityHELP.this, cityContactsResponse.phone_number);
            }
        });


        // Shown before the background work starts and closed at the top of the after-task.
        dialogLoading.ShowDialog(this);

        Runnable bgFunction = new Runnable() {
            @Override
            public void run() {
                // Without a user the contacts stay cleared, as after a failed request.
                cityContactsResponse = globalApplicationClass.userResponse == null ? new GetCityContactsResponse()
                        : globalApplicationClass.api.GetCityContacts(globalApplicationClass.userResponse.user.id);
            }
        };

        Runnable afterFunction = new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();

                // Any reply other than "ok" clears both fields rather than leaving the layout's
                // placeholder text.
                if (cityContactsResponse.response.equals("ok")) {
                    tvEmail.setText(cityContactsResponse.email);
                    tvPhoneNumber.setText(cityContactsResponse.phone_number);
                } else {
                    tvEmail.setText("");
                    tvPhoneNumber.setText("");
                }
            }
        };

        new BackgroundWorker(bgFunction, afterFunction, this);


        layoutFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityHELP.this, ActivityWebView.class).putExtra("type", ActivityWebView.TYPE_FAQ));
            }
        });

        layoutPraiseAndComplaints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countries_groups_id is read at tap time from the stored reply.
                startActivity(new Intent(ActivityHELP.this, ActivityPraiseAndComplaints.class).putExtra("countries_groups_id", cityContactsResponse.countries_groups_id));
            }
        });

        layoutLegalInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityHELP.this, ActivityWebView.class).putExtra("type", ActivityWebView.TYPE_LEGAL_INFORMATION).putExtra("countries_groups_id", cityContactsResponse.countries_groups_id));
            }
        });


        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // The version name replaces the "[version]" placeholder in the app_name_version
            // string.
            String versionName = pInfo.versionName;
            ((TextView)findViewById(R.id.tvVersion)).setText(getString(R.string.app_name_version).replace("[version]", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps its layout text.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
