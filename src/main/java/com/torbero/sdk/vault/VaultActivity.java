/*
 * Hosts the secure checkout form. It reads every payment, customer and credential value from the
 * launching Intent's extras and hands them to a SecureForm bound to the layout's WebView. It
 * finishes with a result once the form reports closing. The result code is always RESULT_OK, and
 * the outcome travels in the EXTRA_OPERATION_RESULT extra as "SUCCESS" or "FAILURE".
 */
package com.torbero.sdk.vault;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.torbero.sdk.Customer;
import com.torbero.sdk.R;
import com.torbero.sdk.internal.model.Sale;

import java.math.BigDecimal;

public class VaultActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_vault);

        showVault(findViewById(R.id.vault_webview));
    }

    private void showVault(WebView webView) {
        // The amount extra must be a decimal string such as "12.50". A missing extra throws
        // NullPointerException and a malformed one throws NumberFormatException, both before the
        // form is built.
        BigDecimal amount = new BigDecimal(getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_AMOUNT"));
        String registerId = getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_REGISTER_ID");
        String paymentTypeId = getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_PAYMENT_TYPE_ID");
        String partnerId = getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_PARTNER_ID");
        String serverCallbackUrl = getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_CALLBACK_URL");
        String externalId = getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_EXTERNAL_ID");
        // The customer is passed on to SecureForm, which reads its fields when run builds the
        // payment request, so this extra must be present.
        Customer customer = getIntent().getParcelableExtra("com.torbero.sdk.extra.EXTRA_VAULT_CUSTOMER");
        String accessToken = getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_ACCESS_TOKEN");
        String apiKey = getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_API_KEY");
        Sale.TransactionType transactionType = Sale.TransactionType.fromString(getIntent().getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_TRANSACTION_TYPE"));

        SecureForm secureForm = new SecureForm(
                getApplicationContext(),
                webView,
                accessToken,
                apiKey);

        secureForm.setPaymentData(amount,
                paymentTypeId,
                registerId,
                partnerId,
                serverCallbackUrl,
                externalId,
                customer,
                transactionType);

        // This listener also fires when payment creation fails, in which case successResult is
        // false.
        secureForm.setSecureFormListener(new SecureForm.SecureFormListener() {
                    @Override
                    public void onFormClosed(boolean successResult) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("com.torbero.sdk.extra.EXTRA_OPERATION_RESULT",
                                successResult
                                    ? "SUCCESS"
                                    : "FAILURE" );
                        // RESULT_OK is set for both outcomes, so callers must read the extra to
                        // tell success from failure.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });

        // The activity stays open until the listener above calls finish.
        secureForm.run();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        //Back navigation is disabled; the form closes itself through the listener
        return;
    }
}
