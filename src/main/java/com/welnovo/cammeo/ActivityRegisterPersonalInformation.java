/*
 * Registers a phone-number user: register reads the five text fields on the UI thread, a
 * BackgroundWorker calls RegisterUser with them and the "phone_number" extra, and the after
 * runnable maps the reply's response string to a toast or, on "ok", stores the user and opens SMS
 * verification. The loading dialog and the disabled button bracket each request, so a second
 * request cannot start while one is running.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

/**
 * Registration by phone: takes the personal information for the "phone_number" extra, registers the
 * user and continues to SMS verification; or hands the number on to the social sign-in screen.
 */
public class ActivityRegisterPersonalInformation extends AppCompatActivity {

    // region variables
    private GlobalApplicationClass globalApplicationClass;
    /**
     * None of these fields is checked here, so empty or short values reach the server, which
     * answers with codes such as "password-under_6_chars".
     */
    private EditText etFirstName, etLastName, etEmail, etPassword, etReferral;
    private Button btnRegister;

    private DialogLoading dialogLoading = new DialogLoading();
    private GetUserResponse userResponse;
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_personal_information);

        globalApplicationClass = (GlobalApplicationClass) getApplication();

        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etReferral = findViewById(R.id.etReferral);
        btnRegister = findViewById(R.id.btnRegister);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        findViewById(R.id.tvRegisterSocial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The social screen gets the register action and the same phone number, and this
                // screen finishes so back does not return to it.
                startActivity(new Intent(ActivityRegisterPersonalInformation.this, ActivityLoginRegisterSocialNetwork.class)
                        .putExtra("action", ActivityLoginRegisterSocialNetwork.ACTION_REGISTER)
                        .putExtra("phone_number", getIntent().getStringExtra("phone_number")));
                finish();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        // Disabled and under the loading dialog until the reply; the after runnable enables the
        // button again whatever the server answered.
        btnRegister.setEnabled(false);
        dialogLoading.ShowDialog(this);

        // The fields are read on the UI thread, before the request starts.
        final String firstName = etFirstName.getText().toString();
        final String lastName = etLastName.getText().toString();
        final String email = etEmail.getText().toString();
        final String password = etPassword.getText().toString();
        final String referral = etReferral.getText().toString();

        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // The phone number is read from the intent on the worker thread; nothing here
                // edits it, so it is the number this screen was started with.
                userResponse = globalApplicationClass.api.RegisterUser(getIntent().getStringExtra("phone_number"),
                        firstName, lastName, email, password, referral, "", "");
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                btnRegister.setEnabled(true);

                // Each known error code shows its own toast and leaves the entered data in place,
                // so the user can correct one field and tap register again.
                if (userResponse.response.equals("connection-error")) {
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_connection_error, true);
                } else if (userResponse.response.equals("invalid-phone_number")) {
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_invalid_phone_number, true);
                } else if (userResponse.response.equals("password-under_6_chars")) {
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_password_under_6_chars, true);
                } else if (userResponse.response.equals("user-exists")) {
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_user_exists, true);
                } else if (userResponse.response.equals("invalid-referral")) {
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_invalid_referral, true);
                } else if (userResponse.response.equals("ok")) {
                    // The new user is kept in memory and saved as JSON before leaving, so it is
                    // already stored when verification starts.
                    globalApplicationClass.userResponse = userResponse;
                    globalApplicationClass.localStorage.setUser(userResponse.ToJSON().toString());

                    // The SMS screen gets the register action plus the id and phone number from
                    // the server's reply rather than from this screen's extra.
                    startActivity(new Intent(ActivityRegisterPersonalInformation.this, ActivitySMSVerification.class)
                            .putExtra("action", ActivityLoginRegisterSocialNetwork.ACTION_REGISTER)
                            .putExtra("user_id", userResponse.user.id)
                            .putExtra("phone_number", userResponse.user.phone_number));
                    // Finishing removes this form from the back stack, so back from SMS
                    // verification does not land on it.
                    finish();
                }
            }
        }, this);
    }
}
