/*
 * Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only
 * the members the SDK calls. No terminal is paired: login answers Ok, the controller has no bound
 * and no last connected device, there is no terminal info and the logs are empty.
 */
package de.wirecard.accept.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.wirecard.accept.sdk.backend.AcceptBackendService;
import de.wirecard.accept.sdk.backend.AcceptFirmwareVersion;
import de.wirecard.accept.sdk.backend.AcceptReverseErrors;
import de.wirecard.accept.sdk.backend.AcceptTerminalConfiguration;
import de.wirecard.accept.sdk.backend.AcceptTransaction;
import de.wirecard.accept.sdk.cnp.CNPController;
import de.wirecard.accept.sdk.cnp.CNPDevice;
import de.wirecard.accept.sdk.cnp.DiscoveryListener;
import de.wirecard.accept.sdk.cnp.PreAuthorisationResult;
import de.wirecard.accept.sdk.cnp.RiskManagment;
import de.wirecard.accept.sdk.model.PaymentItem;
import de.wirecard.accept.sdk.model.TerminalInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AcceptSDK {

    public enum GratuityType {
        NONE
    }

    public enum TransactionType {
        CARD_PAYMENT
    }

    private static CNPController<?> controller;
    private static FirmwareNumberAndUrl savedFirmware;

    public static void init(Context context, String clientId, String clientSecret, String apiPath, GratuityType gratuityType) {
        controller = new UnpairedController(context);
    }

    public static void loadExtensions(Context context, List<String> extensions) {
    }

    public static void setDebug(boolean debug) {
    }

    /** Answers Ok on the main thread, as the backend's reply would arrive. */
    public static boolean login(String username, String password, final OnRequestFinishedListener<Object> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinished(new ApiResult(ApiResult.Code.Ok), null);
            }
        });
        return true;
    }

    public static void logout() {
    }

    public static String getToken() {
        return null;
    }

    public static void setCurrency(String currency) {
    }

    public static String startPayment() {
        return UUID.randomUUID().toString();
    }

    public static void setPaymentCallbackURL(String callbackUrl) {
    }

    public static void setPaymentItems(List<PaymentItem> items) {
    }

    public static void clearPaymentItems() {
    }

    public static void setPaymentTransactionType(TransactionType transactionType) {
    }

    public static TerminalInfo getTerminalInfo() {
        return null;
    }

    public static CNPController<?> getCNPController() {
        return controller;
    }

    public static AcceptBackendService.Response<AcceptTerminalConfiguration, Void> fetchTerminalConfiguration(String serialNumber) {
        return null;
    }

    public static void setPaymentIsOnline(boolean isOnline) {
    }

    public static boolean preauthorizePayment(OnRequestFinishedListener<PreAuthorisationResult> listener, boolean print) {
        return false;
    }

    public static boolean reverseLastPayment(String reason, OnRequestFinishedListener<Object> listener) {
        return false;
    }

    public static String getLastApplicationCryptogram() {
        return null;
    }

    public static AcceptBackendService.Response<AcceptTransaction, Void> certifyTransaction(String transactionId, String cryptogram) {
        return null;
    }

    public static String getLastTransactionID() {
        return null;
    }

    public static void setSignatureBytes(byte[] signatureBytes) {
    }

    public static AcceptBackendService.Response<AcceptTransaction, AcceptReverseErrors> reverseTransaction(String transactionId) {
        return null;
    }

    public static void clearSignature() {
    }

    public static void finish() {
        controller = null;
    }

    public static FirmwareNumberAndUrl getCurrentVersionOfSavedFirmwareInBackend() {
        return savedFirmware;
    }

    public static void saveCurrentVersionOfFirmwareInBackend(FirmwareNumberAndUrl firmware) {
        savedFirmware = firmware;
    }

    public static AcceptBackendService.Response<AcceptFirmwareVersion, Void> fetchFirmwareVersionInfo() {
        return null;
    }

    public static String getLogs() {
        return "";
    }

    public static String getCommunicationLogs() {
        return "";
    }

    /** A controller whose adapter has no terminal bound and has never connected one. */
    private static class UnpairedController extends CNPController<Object> {

        UnpairedController(Context context) {
            super(context);
        }

        @Override public void restartDevice() { }

        @Override public List getBoundDevices() {
            return new ArrayList<CNPDevice<?, ?>>();
        }

        @Override public CNPDevice<?, ?> getLastConnectedDevice() {
            return null;
        }

        @Override protected void connect(CNPDevice device, boolean disconnectCurrent, boolean sync, long timeout) { }

        @Override public void disconnect() { }

        @Override protected void startTransaction(AcceptTerminalConfiguration terminalConfiguration) { }

        @Override public void cancel() { }

        @Override public void voidTransaction() { }

        @Override public void searchForDevices(DiscoveryListener listener) { }

        @Override public void stopSearchingForDevices() { }

        @Override protected RiskManagment getDefaultRiskManagment() {
            return null;
        }

        @Override protected String getAdapterName() {
            return "bluetooth";
        }

        @Override protected String getAdapterNameCap() {
            return "Bluetooth";
        }

        @Override protected String getAdapterNameShort() {
            return "BT";
        }

        @Override public String getDeviceType() {
            return null;
        }

        @Override public void connectAndConfigure(CNPDevice device, ConfigureListener configureListener) { }

        @Override public void enableAdapter() { }

        @Override public void disableAdapter() { }

        @Override public void destroy(boolean disableAdapter) { }

        @Override protected LastProcessState getDefaultLastProcessState() {
            return null;
        }
    }
}
