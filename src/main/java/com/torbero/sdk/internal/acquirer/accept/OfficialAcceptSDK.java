/*
 * Implements AcceptSDKSurface by forwarding each call to the matching static AcceptSDK method,
 * with the same arguments and returning its result unchanged. The class has no fields, so all
 * session, payment and device state lives inside the static SDK and every instance acts on the
 * same state. Two methods add logic of their own: init also loads extensions and disables debug
 * output, and getCNPDeviceForTerminalAddress chooses a reader itself. Device methods look up the
 * CNP controller from AcceptSDK on every call rather than keeping a reference.
 */
package com.torbero.sdk.internal.acquirer.accept;

import android.content.Context;
import android.text.TextUtils;

import de.wirecard.accept.sdk.AcceptSDK;
import de.wirecard.accept.sdk.FirmwareNumberAndUrl;
import de.wirecard.accept.sdk.OnRequestFinishedListener;
import de.wirecard.accept.sdk.backend.AcceptBackendService;
import de.wirecard.accept.sdk.backend.AcceptFirmwareVersion;
import de.wirecard.accept.sdk.backend.AcceptReverseErrors;
import de.wirecard.accept.sdk.backend.AcceptTerminalConfiguration;
import de.wirecard.accept.sdk.backend.AcceptTransaction;
import de.wirecard.accept.sdk.cnp.CNPController;
import de.wirecard.accept.sdk.cnp.CNPDevice;
import de.wirecard.accept.sdk.cnp.CardEntryType;
import de.wirecard.accept.sdk.cnp.PreAuthorisationResult;
import de.wirecard.accept.sdk.cnp.observer.CNPListener;
import de.wirecard.accept.sdk.model.PaymentItem;
import de.wirecard.accept.sdk.model.TerminalInfo;

import java.util.List;

/** Implementation delegating to Wirecard's official AcceptSDK. */
public class OfficialAcceptSDK implements AcceptSDKSurface {

    @Override
    public void init(Context context,
                     String clientId,
                     String clientSecret,
                     String apiPath,
                     AcceptSDK.GratuityType gratuityType) {
        AcceptSDK.init(context, clientId, clientSecret, apiPath, gratuityType);
        // Runs after AcceptSDK.init in this method; extensions are loaded with the application
        // context derived from the given context rather than the given context itself.
        AcceptSDK.loadExtensions(context.getApplicationContext(), null);
        // Debug mode stays off, so the terminal SDK does not log transaction or card data.
        AcceptSDK.setDebug(false);
    }

    @Override
    public boolean login(String username,
                         String password,
                         OnRequestFinishedListener<Object> callback) {
        return AcceptSDK.login(username, password, callback);
    }

    @Override
    public void logout() {
        AcceptSDK.logout();
    }

    @Override
    public String getToken() {
        return AcceptSDK.getToken();
    }

    @Override
    public void setDisplayCurrency(String currencyCode) {
        // The interface name speaks of a display currency, but the value goes to
        // AcceptSDK.setCurrency unchanged.
        AcceptSDK.setCurrency(currencyCode);
    }

    @Override
    public String startPayment() {
        return AcceptSDK.startPayment();
    }

    @Override
    public void setPaymentCallbackURL(String callbackUrl) {
        AcceptSDK.setPaymentCallbackURL(callbackUrl);
    }

    @Override
    public void setPaymentItems(List<PaymentItem> paymentItems) {
        AcceptSDK.setPaymentItems(paymentItems);
    }

    @Override
    public void setPaymentTransactionType(AcceptSDK.TransactionType transactionType) {
        AcceptSDK.setPaymentTransactionType(transactionType);
    }

    @Override
    public TerminalInfo getTerminalInfo() {
        return AcceptSDK.getTerminalInfo();
    }

    @Override
    public CNPController<?> getCNPController() {
        return AcceptSDK.getCNPController();
    }

    @Override
    public CNPDevice getCNPDeviceForTerminalAddress(String address) {
        // The last connected device wins outright: it is returned without comparing its address,
        // so a different requested address still yields that device.
        CNPDevice device = AcceptSDK.getCNPController().getLastConnectedDevice();
        if (device == null) {
            // Fallback when no device has been connected: search the controller's bound devices
            // for one with an exactly equal address.
            List<? extends CNPDevice> boundDevices = AcceptSDK.getCNPController().getBoundDevices();
            if (boundDevices != null && boundDevices.size() > 0) {
                for (CNPDevice bondedDevice : boundDevices) {
                    // Devices with a null or empty address are skipped so equals is never called
                    // on null; a null address argument matches nothing since equals(null) is
                    // false. For example, with bound devices whose addresses are "A1" and "B2" and
                    // address "B2", the loop stops at the second one.
                    if (!TextUtils.isEmpty(bondedDevice.getAddress())
                            && bondedDevice.getAddress().equals(address)) {
                        device = bondedDevice;
                        break;
                    }
                }
            }
        }
        // Null when there is no last connected device and the bound list is null, empty or has no
        // exact match; callers must check for it.
        return device;
    }

    @Override
    public void setCNPListenerOnController(CNPListener listener, boolean stealthMode) {
        AcceptSDK.getCNPController().setCNPListener(listener, stealthMode);
    }

    @Override
    public void connectToDevice(CNPDevice<?, ?> device,
                                boolean enableQPOS,
                                boolean enableSmartPOS,
                                long connectionDelay) {
        AcceptSDK.getCNPController().connectToDevice(device, enableQPOS, enableSmartPOS, connectionDelay);
    }

    @Override
    public void startTransactionProcess(CardEntryType cardEntry,
                                        boolean useAntiFraud,
                                        AcceptTerminalConfiguration terminalConfiguration) {
        AcceptSDK.getCNPController().startTransactionProcess(cardEntry, useAntiFraud, terminalConfiguration);
    }

    @Override
    public AcceptBackendService.Response<AcceptTerminalConfiguration, Void> fetchTerminalConfiguration(String terminalId) {
        return AcceptSDK.fetchTerminalConfiguration(terminalId);
    }

    @Override
    public void setPaymentIsOnline(boolean isOnline) {
        AcceptSDK.setPaymentIsOnline(isOnline);
    }

    @Override
    public boolean preauthorizePayment(OnRequestFinishedListener<PreAuthorisationResult> callback,
                                       boolean print) {
        // Returns the SDK's boolean result as is; the preauthorisation result itself arrives
        // through the callback typed with PreAuthorisationResult.
        return AcceptSDK.preauthorizePayment(callback, print);
    }

    @Override
    public boolean reverseLastPayment(String destinationAddress,
                                      OnRequestFinishedListener<Object> callback) {
        return AcceptSDK.reverseLastPayment(destinationAddress, callback);
    }

    @Override
    public String getLastApplicationCryptogram() {
        return AcceptSDK.getLastApplicationCryptogram();
    }

    @Override
    public AcceptBackendService.Response<AcceptTransaction, Void> certifyTransaction(String tid, String arpc) {
        return AcceptSDK.certifyTransaction(tid, arpc);
    }

    @Override
    public String getLastTransactionID() {
        return AcceptSDK.getLastTransactionID();
    }

    @Override
    public void setSignatureBytes(byte[] signatureBytes) {
        AcceptSDK.setSignatureBytes(signatureBytes);
    }

    @Override
    public AcceptBackendService.Response<AcceptTransaction, AcceptReverseErrors> reverseTransaction(String tid) {
        return AcceptSDK.reverseTransaction(tid);
    }

    @Override
    public void clearSignature() {
        AcceptSDK.clearSignature();
    }

    @Override
    public void clearPaymentItems() {
        AcceptSDK.clearPaymentItems();
    }

    @Override
    public void finish() {
        // This class does not call clearSignature or clearPaymentItems before finish; any such
        // order is left to callers.
        AcceptSDK.finish();
    }

    @Override
    public FirmwareNumberAndUrl getCurrentVersionOfSavedFirmwareInBackend() {
        return AcceptSDK.getCurrentVersionOfSavedFirmwareInBackend();
    }

    @Override
    public void saveCurrentVersionOfFirmwareInBackend(FirmwareNumberAndUrl firmwareInfo) {
        AcceptSDK.saveCurrentVersionOfFirmwareInBackend(firmwareInfo);
    }

    @Override
    public AcceptBackendService.Response<AcceptFirmwareVersion, Void> fetchFirmwareVersionInfo() {
        // Like the other backend calls here, the Response is returned as AcceptSDK produced it,
        // with no null check or error handling in this class.
        return AcceptSDK.fetchFirmwareVersionInfo();
    }
}
