/*
 * Collects a cardholder's billing address and opens the payment SDK's card vault screen to store a
 * card. When the add button is tapped, the four text fields are checked in order. Once all are
 * filled, processor credentials for the signed-in user are fetched behind a loading dialog, the
 * SDK is initialized with them, and a Customer built from the form and the stored user is passed
 * to the vault intent. When the vault screen, or the other card-add request code, returns, the
 * activity reports RESULT_OK to its caller and closes.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.torbero.sdk.ACPaymentAPI;
import com.torbero.sdk.Customer;
import com.welnovo.cammeo.API.Responses.GetCardProcessorCredentials;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityCreditCardEdit extends AppCompatActivity {

    // region variables
    private String cardProcessor = "unknown";

    private GlobalApplicationClass globalApplicationClass;
    /**
     * Written by the background task and read by the after-task, since a Runnable cannot return a
     * value; it holds the latest credentials reply.
     */
    private GetCardProcessorCredentials processorCredentialsResponse;
    private EditText etFullName, etStreet, etPostalCode, etCity;
    private Spinner spinnerCountry;
    private Button btnAddCard;

    /**
     * Created on the first tap that passes validation and reused on later taps, so the same dialog
     * and SDK instance serve every retry.
     */
    private DialogLoading dialogLoading;
    private ACPaymentAPI paymentAPI;
    // endregion

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_edit);

        globalApplicationClass = ((GlobalApplicationClass) this.getApplication());

        cardProcessor = getIntent().getStringExtra("processor");

        etFullName = findViewById(R.id.etFullName);
        etStreet = findViewById(R.id.etStreet);
        etPostalCode = findViewById(R.id.etPostalCode);
        etCity = findViewById(R.id.etCity);

        spinnerCountry = findViewById(R.id.spinnerCountry);
        btnAddCard = findViewById(R.id.btnAddCard);


        // This adapter also supplies the country string for the Customer later, so the selected
        // spinner position maps directly to the name sent to the SDK.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, globalApplicationClass.api.getCountries(this));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapter);
        // Preselects the position from getCountryDialCodePosition, the same call the login screen
        // uses for its dial-code spinner.
        spinnerCountry.setSelection(globalApplicationClass.api.getCountryDialCodePosition());

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so that this screen closes with the enter and exit
                // animations.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });


        btnAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first empty field gets a toast and focus, in the order full name,
                // street, postal code, city. Only exactly empty text counts, so a field holding
                // only spaces passes.
                if (etFullName.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_full_name_not_entered, true);
                    etFullName.requestFocus();

                } else if (etStreet.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_street_not_entered, true);
                    etStreet.requestFocus();

                } else if (etPostalCode.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_postal_code_not_entered, true);
                    etPostalCode.requestFocus();

                } else if (etCity.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_city_not_entered, true);
                    etCity.requestFocus();

                } else {
                    // Only the "torbeRo" branch does anything; any other processor value leaves
                    // the click with no effect.
                    if (cardProcessor.equals("torbeRo")) {

                        // Built from the application context rather than the activity, and only
                        // once.
                        if (paymentAPI == null) {
                            paymentAPI = new ACPaymentAPI(getApplicationContext());
                        }

                        if (dialogLoading == null)
                            dialogLoading = new DialogLoading();

                        // The dialog is shown and the button disabled before the request starts,
                        // so a second tap cannot start another request; the after-task restores
                        // both.
                        dialogLoading.ShowDialog(ActivityCreditCardEdit.this);
                        btnAddCard.setEnabled(false);

                        Runnable bgFunction = new Runnable() {
                            @Override
                            public void run() {
                                // Asks for credentials tied to the stored user's id; the reply
                                // lands in the shared field for the after-task.
                                processorCredentialsResponse = globalApplicationClass.api.GetCardProcessorCredentials(globalApplicationClass.userResponse.user.id);
                            }
                        };

                        Runnable afterFunction = new Runnable() {
                            @Override
                            public void run() {
                                // The button is re-enabled before the reply is checked, so the
                                // user can retry after an error toast.
                                btnAddCard.setEnabled(true);
                                dialogLoading.CloseDialog();

                                // Only an "ok" response carries credentials for the SDK; any other
                                // reply is reported as a connection error.
                                if (!processorCredentialsResponse.response.equals("ok")) {
                                    new Toast(ActivityCreditCardEdit.this, R.string.toast_connection_error, true);
                                } else {
                                    // The form is read only inside the success callback, so the
                                    // Customer holds whatever the fields contain when
                                    // initialization succeeds.
                                    paymentAPI.initialize(
                                            processorCredentialsResponse.username,
                                            processorCredentialsResponse.password,
                                            new ACPaymentAPI.InitializationListener() {
                                                @Override
                                                public void onInitializationSucceeded() {
                                                    Customer customerInfo = new Customer();
                                                    customerInfo.setAddress(etStreet.getText().toString());
                                                    customerInfo.setCity(etCity.getText().toString());
                                                    // The country name is taken from the adapter at the
                                                    // selected position, not from the dial-code list.
                                                    customerInfo.setCountry(adapter.getItem(spinnerCountry.getSelectedItemPosition()));
                                                    customerInfo.setPostalCode(etPostalCode.getText().toString());
                                                    // Email and phone come from the stored user, not
                                                    // from this form.
                                                    customerInfo.setEmail(globalApplicationClass.userResponse.user.email);
                                                    customerInfo.setFullName(etFullName.getText().toString());
                                                    customerInfo.setPhone(globalApplicationClass.userResponse.user.phone_number);


                                                    try {
                                                        // The callback URL comes from a string resource and
                                                        // the user id identifies the vault owner. The
                                                        // request code comes from an integer resource that
                                                        // onActivityResult compares against.
                                                        Intent intent = paymentAPI.getVaultIntent(getApplicationContext(), customerInfo, getString(R.string.torbeRo_callback_url), globalApplicationClass.userResponse.user.id);
                                                        startActivityForResult(intent, getResources().getInteger(R.integer.INTENT_TORBERO_VAULT));
                                                    } catch (Exception e) {
                                                        // A failure to build or start the vault intent is
                                                        // only logged. The dialog is already closed and the
                                                        // button enabled, so the screen stays usable.
                                                        Log.e("Cammeo", "Agent Cash start activity error: " + e.getMessage());
                                                    }

                                                }

                                                @Override
                                                public void onInitializationFailed(ACPaymentAPI.InitializationError initializationError, String description) {

                                                }
                                            }
                                    );
                                }
                            }
                        };

                        // The after-task reads the field the background task writes, so it depends
                        // on BackgroundWorker running it second.
                        new BackgroundWorker(bgFunction, afterFunction, ActivityCreditCardEdit.this);

                    } else if (cardProcessor.equals("monri")) {

                    }
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Unlike the back image, this closes without the custom transition animation.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read, so the caller receives RESULT_OK whenever either
        // request code comes back.
        if (requestCode == getResources().getInteger(R.integer.INTENT_TORBERO_VAULT) || requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_CARD_ADD_MONRI)) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
