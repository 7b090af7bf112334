/*
 * Verifies one SMS code per tap: verify reads the code on the UI thread, VerifySMSCode runs on a
 * BackgroundWorker thread with the code and three intent extras, and the after runnable branches
 * on the reply's response string.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

/**
 * Checks the SMS code sent to the "phone_number" extra for the "user_id" extra ("action" is "login"
 * or "register"), stores the verified user and opens the map.
 */
public class ActivitySMSVerification extends AppCompatActivity {

    // region variables
    private GlobalApplicationClass globalApplicationClass;
    private EditText etSMSCode;
    private Button btnVerify;

    private DialogLoading dialogLoading = new DialogLoading();
    private GetUserResponse userResponse;
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verification);

        globalApplicationClass = (GlobalApplicationClass) getApplication();

        etSMSCode = findViewById(R.id.etSMSCode);
        btnVerify = findViewById(R.id.btnVerify);

        ((TextView) findViewById(R.id.tvSMSPhoneNumber)).setText(getString(R.string.sms_code_sent_to)
                .replace("[phone]", getIntent().getStringExtra("phone_number")));

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
    }

    private void verify() {
        // The button stays disabled during the request and is enabled again whatever the reply.
        btnVerify.setEnabled(false);
        dialogLoading.ShowDialog(this);
        final String code = etSMSCode.getText().toString();

        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // All three extras are read from the intent on the worker thread; action is passed
                // through unchanged from the screen that started this one.
                userResponse = globalApplicationClass.api.VerifySMSCode(getIntent().getStringExtra("user_id"),
                        getIntent().getStringExtra("phone_number"), code, getIntent().getStringExtra("action"));
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                btnVerify.setEnabled(true);

                // A wrong code keeps the screen open with the entry so the user can retype it and
                // verify again.
                if (userResponse.response.equals("invalid-code")) {
                    new Toast(ActivitySMSVerification.this, R.string.toast_invalid_sms_code, true);
                } else if (userResponse.response.equals("ok")) {
                    // The verified reply replaces the stored user both in memory and in
                    // preferences before the map opens.
                    globalApplicationClass.userResponse = userResponse;
                    globalApplicationClass.localStorage.setUser(userResponse.ToJSON().toString());

                    startActivity(new Intent(ActivitySMSVerification.this, ActivityMap.class));
                    // Finishing keeps back from the map from returning to code entry.
                    finish();
                } else {
                    // "connection-error" and "invalid-user_id"
                    new Toast(ActivitySMSVerification.this, R.string.toast_connection_error, true);
                }
            }
        }, this);
    }
}
