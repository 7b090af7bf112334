/*
 * Runs a card checkout inside a caller-supplied WebView. It creates a payment through the private
 * API, loads the hosted checkout page for the returned payment id, and reports the outcome through
 * SecureFormListener. The page answers by calling postMessage on a JavaScript bridge, which
 * records success or failure and reports it when the page says it has closed. Calls must come in
 * order (construct, setPaymentData, setSecureFormListener, then run), because run reads the
 * payment fields and both outcome paths use the listener.
 */
package com.torbero.sdk.vault;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbero.sdk.Customer;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.model.Address;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.utils.Logger;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Map;

class SecureForm {

    /**
     * This path is appended to the fixed host, and each payment id is appended after it.
     */
    private static final String CHECKOUT_BASE = "xx/checkout/credit_card_payment";
    /**
     * The bridge object is exposed to page JavaScript under this name, and the page calls
     * postMessage on it.
     */
    private static final String JS_INTERFACE_NAME = "TorbeRoApp";

    private BigDecimal amount;
    private String registerId;
    private String paymentTypeId;
    private String partnerId;
    private String serverCallbackUrl;
    private String externalId;
    private Customer customer;
    private Sale.TransactionType transactionType;

    private ACPrivateAPI api;
    private Uri checkoutBaseUri;
    private WebView webView;
    private SecureFormAppJsInterface appJsInterface;

    private SecureFormListener formListener;

    SecureForm(Context context, WebView webView, String accessToken, String apiKey) {
        this.webView = webView;
        this.appJsInterface = new SecureFormAppJsInterface();
        this.api = ACPrivateAPI.create(context);
        this.api.setApiKey(apiKey);
        this.api.setAccessToken(accessToken);
        // Built once and used both to build checkout page addresses and to decide which pages get
        // the bridge.
        this.checkoutBaseUri = buildCheckoutBaseUri();
    }

    void setPaymentData(BigDecimal amount,
                        String paymentTypeId,
                        String registerId,
                        String partnerId,
                        String serverCallbackUrl,
                        String externalId,
                        Customer customer,
                        Sale.TransactionType transactionType) {

        this.amount = amount;
        this.paymentTypeId = paymentTypeId;
        this.registerId = registerId;
        this.partnerId = partnerId;
        this.serverCallbackUrl = serverCallbackUrl;
        this.externalId = externalId;
        this.customer = customer;
        this.transactionType = transactionType;
    }

    void setSecureFormListener(SecureFormListener formListener) {
        this.formListener = formListener;
    }

    void run() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isCheckoutUrl(url)) {
                    view.addJavascriptInterface(appJsInterface, JS_INTERFACE_NAME);
                } else {
                    view.removeJavascriptInterface(JS_INTERFACE_NAME);
                }
                // Returning true cancels the WebView's own load, so this explicit loadUrl is the
                // load that runs after the bridge change.
                view.loadUrl(url);
                return true;
            }
        });

        Payment payment = new Payment();
        // setPaymentData must be called first; a null amount throws NullPointerException here.
        payment.setAmount(amount.toString());
        payment.setPaymentTypeId(paymentTypeId);
        payment.setRegisterId(registerId);
        payment.setPartnerId(partnerId);
        payment.setPaymentCallbackUrl(serverCallbackUrl);
        payment.setExternalId(externalId);
        payment.setTransactionType(transactionType);

        api.createPayment(payment, getInternalCustomer(customer),
                new ApiResponseListener<Payment>() {
                    @Override
                    public void onSuccess(Payment response) {
                        loadCheckoutPage(response.getId());
                    }

                    @Override
                    public void onFailure(APIError error) {
                        // A failed payment creation closes the form as unsuccessful without ever
                        // loading the checkout page.
                        formListener.onFormClosed(false);
                    }
                });
    }

    private void loadCheckoutPage(String paymentId) {
        // The bridge is added here too, because shouldOverrideUrlLoading is not called for loads
        // the app starts with loadUrl.
        webView.addJavascriptInterface(appJsInterface, JS_INTERFACE_NAME);
        // Example: payment id "p42" gives the base path with "/p42" appended and the query
        // "iframe=true". The id is appended as already encoded, so it is not escaped.
        String url = checkoutBaseUri
                .buildUpon()
                .appendEncodedPath(paymentId)
                .appendQueryParameter("iframe", "true")
                .build()
                .toString();
        webView.loadUrl(url);
    }

    private boolean isCheckoutUrl(String url) {
        Uri uri = Uri.parse(url);
        // Only scheme and host are compared, case-insensitively, so any path on the checkout host
        // counts. A url without a scheme yields a null scheme, which fails the comparison.
        return checkoutBaseUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && checkoutBaseUri.getHost().equalsIgnoreCase(uri.getHost());
    }

    private Uri buildCheckoutBaseUri() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        uriBuilder.encodedAuthority("www.torbero.com");
        uriBuilder.appendEncodedPath(CHECKOUT_BASE);
        return uriBuilder.build();
    }

    /**
     * Copies the public customer into the internal model, putting street, city, postal code and
     * country into one Address. A null customer throws NullPointerException.
     */
    private com.torbero.sdk.internal.model.Customer getInternalCustomer(Customer customer) {
        com.torbero.sdk.internal.model.Customer customerObject = com.torbero.sdk.internal.model.Customer.create();

        customerObject.setFullName(customer.getFullName());
        customerObject.setPhone(customer.getPhone());
        customerObject.setEmail(customer.getEmail());

        Address address = new Address();
        address.setAddress1(customer.getAddress());
        address.setCity(customer.getCity());
        address.setPostalCode(customer.getPostalCode());
        address.setCountry(customer.getCountry());
        customerObject.setPhysicalAddress(address);
        return customerObject;
    }

    interface SecureFormListener {
        void onFormClosed(boolean successResult);
    }

    class SecureFormAppJsInterface {
        /**
         * Starts false, so a "closed" message with no earlier "success" reports failure. Of
         * "success" and "failure", the last one seen wins.
         */
        private boolean vaultActionSuccess = false;

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void postMessage(String message) {
            Logger.e("Message from checkout: " + message);
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> response = api.getGson().fromJson(message, type);
            // Messages without a status key are dropped, and status values other than the three
            // handled below change nothing.
            if (!response.containsKey("status")) {
                return;
            }

            String status = response.get("status");
            if (status.equals("success")) {
                vaultActionSuccess = true;
            } else if (status.equals("failure")) {
                vaultActionSuccess = false;
            } else if (status.equals("closed")) {
                // The listener fires on every "closed" message, each time with the flag's current
                // value.
                formListener.onFormClosed(vaultActionSuccess);
            }
        }
    }
}
