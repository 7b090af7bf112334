/*
 * Entry screen for logging in or registering with a phone number. The selected dial code and the
 * typed digits are combined by formatPhoneNumber. Login checks the number on the server in the
 * background and, on "ok", opens SMS verification with the returned user id, then closes. Register
 * passes the formatted number straight to personal-information entry, and the social link opens
 * social-network login.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.PhoneNumberValidationResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;

public class ActivityLoginRegister extends AppCompatActivity {

    // region variables
    private GlobalApplicationClass globalApplicationClass;
    private Spinner spinnerPhonePrefix;
    private EditText etPhoneNumber;
    private Button btnLogin;
    private TextView tvRegister;

    /**
     * Written by the background check and read by the after-task.
     */
    private PhoneNumberValidationResponse phoneNumberCheck;
    // endregion


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        globalApplicationClass = ((GlobalApplicationClass) this.getApplication());

        spinnerPhonePrefix = findViewById(R.id.spinnerPhonePrefix);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        tvRegister = findViewById(R.id.tvRegister);
        btnLogin = findViewById(R.id.btnLogin);



        // Called on every launch, before the api builds the dial-code list for the spinner.
        globalApplicationClass.Init(this);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, globalApplicationClass.api.getCountryCodes(this));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPhonePrefix.setAdapter(adapter);
        spinnerPhonePrefix.setSelection(globalApplicationClass.api.getCountryDialCodePosition());

        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts characters, not digits. For example, "12345" leaves the button disabled,
                // while "123456" enables it.
                btnLogin.setEnabled((editable.toString().length() > 5));
            }
        });


        findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The register link is not disabled by the text watcher, so it repeats the length
                // rule and shows a toast for short input.
                if (etPhoneNumber.getText().toString().length() > 5) {
                    // The selected adapter item is the dial-code string that formatPhoneNumber
                    // joins with the typed number.
                    startActivity(new Intent(ActivityLoginRegister.this, ActivityRegisterPersonalInformation.class)
                            .putExtra("phone_number", globalApplicationClass.api.formatPhoneNumber(adapter.getItem(spinnerPhonePrefix.getSelectedItemPosition()).toString(), etPhoneNumber.getText().toString())));
                } else {
                    new Toast(ActivityLoginRegister.this, R.string.toast_invalid_phone_number, true);
                }
            }
        });


        findViewById(R.id.tvLoginSocial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityLoginRegister.this, ActivityLoginRegisterSocialNetwork.class)
                        .putExtra("action", ActivityLoginRegisterSocialNetwork.ACTION_LOGIN));
            }
        });


        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etPhoneNumber.getText().toString().length() > 5) {
                    // Disabled while the check runs, so repeated taps cannot send parallel
                    // requests; the after-task re-enables it.
                    btnLogin.setEnabled(false);
                    // Read once at the tap, so the SMS screen gets the number that was checked.
                    final String phone_number = globalApplicationClass.api.formatPhoneNumber(adapter.getItem(spinnerPhonePrefix.getSelectedItemPosition()).toString(), etPhoneNumber.getText().toString());

                    Runnable bgFunction = new Runnable() {
                        @Override
                        public void run() {
                            phoneNumberCheck = globalApplicationClass.api.CheckIfPhoneNumberExists(phone_number);
                        }
                    };

                    Runnable afterFunction = new Runnable() {
                        @Override
                        public void run() {
                            btnLogin.setEnabled(true);

                            // Only these three replies are handled; any other reply just
                            // re-enables the button with no message.
                            if (phoneNumberCheck.response.equals("connection-error")) {
                                new Toast(ActivityLoginRegister.this, R.string.toast_connection_error, true);
                            } else if (phoneNumberCheck.response.equals("invalid-phone_number")) {
                                new Toast(ActivityLoginRegister.this, R.string.toast_invalid_phone_number, true);
                            } else if (phoneNumberCheck.response.equals("ok")) {
                                // The action constant belongs to the social-network screen and
                                // tells the SMS screen this is a login.
                                startActivity(new Intent(ActivityLoginRegister.this, ActivitySMSVerification.class)
                                        .putExtra("action", ActivityLoginRegisterSocialNetwork.ACTION_LOGIN)
                                        .putExtra("user_id", phoneNumberCheck.user_id)
                                        .putExtra("phone_number", phone_number));

                                // The field is cleared and this screen finished, so it is removed
                                // from the back stack behind the SMS screen.
                                etPhoneNumber.setText("");
                                close();
                            }
                        }
                    };

                    new BackgroundWorker(bgFunction, afterFunction, ActivityLoginRegister.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Shares close with the successful-login path, so both simply finish the activity.
        close();
    }


    // MARK: functions
    private void close() {
        finish();
    }
}
