/*
 * Runs card-present sales through the Accept SDK. A charge logs in to the Accept platform, may
 * check and install SPm2 firmware, and starts an Accept payment for the current amount. It then
 * attaches a CNP listener that connects to the reader by address, fetches the terminal
 * configuration and starts the card process. Listener callbacks turn SDK process states, adapter
 * events and results into progress steps, online preauthorizations, signature requests and a final
 * onTransactionSucceeded or onTransactionFailed. Blocking backend calls run on new threads and
 * post results to the main handler, and volatile flags let cancelTransaction drop late results
 * before cleanup logs out and cancels the controller.
 */
package com.torbero.sdk.internal.acquirer;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torbero.sdk.CardReaderDevice;
import com.torbero.sdk.R;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.acquirer.accept.AcceptSDKSurface;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.Utils;

import de.wirecard.accept.extension.thyron.ThyronController;
import de.wirecard.accept.sdk.AcceptSDK;
import de.wirecard.accept.sdk.ApiResult;
import de.wirecard.accept.sdk.FirmwareNumberAndUrl;
import de.wirecard.accept.sdk.OnRequestFinishedListener;
import de.wirecard.accept.sdk.backend.AcceptBackendService;
import de.wirecard.accept.sdk.backend.AcceptFirmwareVersion;
import de.wirecard.accept.sdk.backend.AcceptTerminalConfiguration;
import de.wirecard.accept.sdk.cnp.CNPController;
import de.wirecard.accept.sdk.cnp.CNPDevice;
import de.wirecard.accept.sdk.cnp.CardEntryType;
import de.wirecard.accept.sdk.cnp.PreAuthResultCodeType;
import de.wirecard.accept.sdk.cnp.PreAuthorisationResult;
import de.wirecard.accept.sdk.cnp.observer.AdapterEvent;
import de.wirecard.accept.sdk.cnp.observer.CNPListener;
import de.wirecard.accept.sdk.cnp.observer.ProcessResult;
import de.wirecard.accept.sdk.cnp.observer.ProcessState;
import de.wirecard.accept.sdk.cnp.observer.TerminalEvent;
import de.wirecard.accept.sdk.model.PaymentItem;
import de.wirecard.accept.sdk.model.TerminalInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Authorization-only sales, card-present refunds and captures are rejected at once, so only plain
 * sales reach the SDK. Per-charge state lives in the fields below and is shared with the inner
 * FirmwareUpgrader.
 */
public class WirecardAcquiringManager extends AcquiringManager {

    /**
     * Timeout in seconds passed to connectToDevice by connectToCNPDevice. The firmware path in
     * handleFirmwareFileReady passes -1L instead.
     */
    private final static int ACCEPT_SDK_CONNECT_TIMEOUT_SECONDS = 5;

    /**
     * Limits on how many characters getTerminalLog keeps from the end of each SDK log. Anything
     * older is cut off and counted in the truncation line.
     */
    private final static int MAX_TERMINAL_LOG_LEN = 60000;
    private final static int MAX_COMMUNICATION_LOG_LEN = 40000;

    /**
     * Instance calls to the SDK go through this injected surface. Static AcceptSDK helpers are
     * called directly for logs, the last transaction id and the saved firmware version.
     */
    private AcceptSDKSurface acceptSDK;
    private FirmwareUpgrader firmwareUpgrader;
    /**
     * Comes from the reader in doChargePaymentAmount. connectToCNPDevice and
     * handleFirmwareFileReady use it to find the CNP device, and cleanup resets it to null.
     */
    private String terminalAddress;
    /**
     * True means a terminal configuration fetch may still deliver its result. cancelTransaction
     * sets it false, and fetchTerminalConfig then drops the response. It is volatile because the
     * fetch worker thread reads it while the main thread writes it. The firmware-version worker
     * thread also sets it true.
     */
    private volatile boolean terminalConfigurationRequested;
    /**
     * Cleared right after the first SPm2 check starts, so this manager checks firmware at most
     * once, even if that check fails or is cancelled.
     */
    private boolean checkForFirmwareUpdate;
    /**
     * Id returned by startPayment for the current charge. Within this class it is only logged.
     */
    String acceptPaymentID;
    /**
     * Reset to null at the start of each charge. It is set from terminalAddress by
     * connectToCNPDevice, or by handleFirmwareFileReady during an upgrade.
     */
    CNPDevice<?,?> device;


    /**
     * The FirmwareUpgrader is an inner instance, so it shares acceptSDK, terminalAddress and
     * device with this manager and reports through its out and progress methods.
     */
    public WirecardAcquiringManager(Context context, ACPrivateAPI acquiringPlatformAPI, User user, AcceptSDKSurface acceptSDK, boolean checkForFirmwareUpdate) {
        super(context, acquiringPlatformAPI, user);
        logTag = "[WCAM] ";
        this.acceptSDK = acceptSDK;
        this.checkForFirmwareUpdate = checkForFirmwareUpdate;
        this.firmwareUpgrader = new FirmwareUpgrader();
    }

    /**
     * Logs the acceptsdk and extension resource values at the start of each charge, for diagnosis.
     * It only reads resources and changes no settings.
     */
    private void dumpSDKXMLProperties(){
        Resources res = getContext().getResources();

        out("acceptsdk_swiper_type "+res.getString(R.string.acceptsdk_swiper_type));
        out("acceptsdk_terminal_type "+res.getString(R.string.acceptsdk_terminal_type));
        out("wl_default_terminal_type_use "+res.getString(R.string.wl_default_terminal_type_use));
        out("acceptsdk_show_payment_type_screen "+res.getBoolean(R.bool.acceptsdk_show_payment_type_screen));
        out("acceptsdk_payment_type_use_swiper "+res.getBoolean(R.bool.acceptsdk_payment_type_use_swiper));
        out("acceptsdk_mock_cnp_values "+res.getBoolean(R.bool.acceptsdk_mock_cnp_values));
        out("acceptsdk_certification_mode "+res.getBoolean(R.bool.acceptsdk_certification_mode));
        out("extension_list "+Arrays.toString(res.getStringArray(R.array.extensions_list)));

    }

    /**
     * Must run on the main thread and expects its callback there too. Each login produces exactly
     * one callback. networkError is true only when the ApiResult code is Network, and the caller
     * maps that to NETWORK_ERROR and any other failure to PAYMENT_GATEWAY_ERROR.
     */
    private void loginToAccept(final LoginToAcceptCallback callback){
        Utils.verifyMainThread();

        out("Will login to Accept");

        // login to accept platform
        acceptSDK.login(getAcquirer().getUsername(), getAcquirer().getPassword(), new OnRequestFinishedListener<Object>() {

            @Override
            public void onRequestFinished(ApiResult apiResult, Object result) {
                Utils.verifyMainThread();

                if(apiResult.isSuccess()){
                    out("Accept login OK.");
                    callback.onOperationSucceeded();
                }else{
                    out("Accept login failed. "+apiResult.getDescription());
                    callback.onOperationFailed(ApiResult.Code.Network.equals(apiResult.getCode()));
                }
            }
        });

    }

    @Override
    public boolean verifySignatureOnTerminal() {
        return true;
    }

    /**
     * Both are empty: connecting happens inside the charge flow through connectToCNPDevice, and
     * teardown happens in cleanup.
     */
    @Override
    protected void connectToReader(CardReaderDevice device) {}

    @Override
    protected void disconnectFromReader() {}

    /**
     * The reader address is stored before anything else so connectToCNPDevice can resolve the
     * device later. AUTHORIZATION transactions fail at once with GENERAL_ERROR, and every other
     * type runs the login, firmware and payment sequence.
     */
    @Override
    protected void doChargePaymentAmount(Payment payment, TransactionParams params) {
        terminalAddress = getTerminalAddress(params.cardReaderDevice);

        if(params.transactionType == Sale.TransactionType.AUTHORIZATION){
            String errMsg = "Authorization/capture is not supported.";
            out(errMsg);
            onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, errMsg));
        }else{
           connectToReaderAndChargeAmount(params);
        }
    }

    /**
     * Fails synchronously with GENERAL_ERROR without calling the SDK, as doCardPresentCapture
     * below also does.
     */
    @Override
    protected void doCardPresentRefund(Payment payment, TransactionParams params) {
        String errMsg = "Card present refunds are not supported.";
        out(errMsg);
        onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, errMsg));
    }

    @Override
    protected void doCardPresentCapture(Payment payment, TransactionParams params) {
        String errMsg = "Card present capture transactions are not supported.";
        out(errMsg);
        onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, errMsg));
    }

    /**
     * Precondition: the SDK must report terminal info with a non-empty serial number. Otherwise
     * the transaction fails as CARD_READER_FAILED_TO_CONNECT and the callback is never called. The
     * blocking fetch runs on a new thread, and its result is posted to the main handler, where
     * exactly one callback method runs unless a cancel intervenes.
     */
    private void fetchTerminalConfig(final TerminalConfigurationFetchCallback callback){

        final TerminalInfo terminalInfo = acceptSDK.getTerminalInfo();

        // A null TerminalInfo and an empty serial number are treated alike, because the serial
        // number is the key of the configuration fetch.
        if( (terminalInfo == null) || TextUtils.isEmpty(terminalInfo.serialNumber)){
            out("No terminal info or no serial number in terminal info.");
            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, null));
            return;
        }

        // Set before the fetch thread starts so that cancelTransaction, which clears it, can be
        // detected after the call returns; a cancel arriving from here on makes the response be
        // dropped.
        terminalConfigurationRequested = true;

        // report to ui
        reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER_UPDATING);

        // must not fetch terminal configuration on main thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Blocking network call, which is why this runs off the main thread.
                final AcceptBackendService.Response<AcceptTerminalConfiguration, Void> response =
                        acceptSDK.fetchTerminalConfiguration(terminalInfo.serialNumber);

                // check if conf. request was cancelled meanwhile
                if(!terminalConfigurationRequested){
                    out("Ignoring terminal configuration response.");
                    return;
                }

                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because cancelTransaction can run
                        // between the post and this runnable. Without this check, a cancelled
                        // charge would still start its card process.
                        if(!terminalConfigurationRequested){
                            out("Ignoring terminal configuration response.");
                            return;
                        }

                        // A transport error and a successful response with a null body both count
                        // as failure. The error's optional body and exception are logged only when
                        // present.
                        if( response.hasError() || (response.getBody() == null)){
                            if(response.hasError()){
                                out(response.getError().toString());
                                if(response.getError().optionalBody != null){
                                    out(response.getError().optionalBody.toString());
                                }
                                if(response.getError().optionalException != null){
                                    out(response.getError().optionalException.toString());
                                }
                            }
                            callback.onFetchFailed();
                        }else{
                            // check if conf. request was cancelled meanwhile
                            if(!terminalConfigurationRequested){
                                callback.onFetchFailed();
                            }else{
                                callback.onFetchCompleted(response.getBody());
                            }
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Runs the charge step by step: log in, then optionally upgrade firmware, then start the
     * payment, then attach the CNP listener. Each step continues inside the previous step's
     * callback on the main thread. device is cleared so no device from an earlier charge remains
     * until connectToCNPDevice or the upgrader sets it again.
     */
    private void connectToReaderAndChargeAmount(final TransactionParams transactionParams){

        reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER);

        dumpSDKXMLProperties();

        device = null;

        // first need to authenticate with accept platform

        loginToAccept(new LoginToAcceptCallback() {


            @Override
            public void onOperationSucceeded() {

                // Login finishes asynchronously, so a user cancel that arrived meanwhile stops the
                // flow here, before any payment is started.
                if(isUserDidCancelChargeSession()){
                    out("Ignore Accept login result due to user cancelled charge session.");
                    return;
                }

                // Runs after the firmware step in every case. The success flag is only logged, so
                // an upgrade that fails still goes on to start the payment.
                FirmwareUpgradeListener listener = new FirmwareUpgradeListener() {
                    @Override
                    public void onUpgradeDone(boolean success) {
                        //TODO - what to do if upgrade failed?
                        out("Upgrade done: "+success);

                        // A second cancel check is needed because a firmware check can take a long
                        // time and may finish after the user cancelled.
                        if(isUserDidCancelChargeSession()){
                            out("Ignore AC payment created due to user cancelled charge session.");
                            return;
                        }

                        String currency = transactionParams.currency.getCode();
                        out("Accept currency set to "+currency);

                        // Uses the code of the transaction's currency, so the reader shows the
                        // same currency the payment was created with.
                        acceptSDK.setDisplayCurrency(currency);

                        // Start AC payment
                        acceptPaymentID = acceptSDK.startPayment();

                        out("Accept started payment "+acceptPaymentID);

                        // Built from this SDK's own payment id, which ties the Accept payment to
                        // currentPayment.
                        String callbackURL = ACPrivateAPI.getWirecardCallbackURL(currentPayment.getId());
                        acceptSDK.setPaymentCallbackURL(callbackURL);

                        out("Accept callback url "+callbackURL);

                        // set payment item
                        PaymentItem paymentItem = new PaymentItem(1,
                                getContext().getString(R.string.common_payment),
                                new BigDecimal(currentPayment.getAmount()), 0.0f);

                        // A single item carries the whole amount of currentPayment, labelled with
                        // the common_payment string.
                        ArrayList<PaymentItem> paymentItems = new ArrayList<>();
                        paymentItems.add(paymentItem);
                        // TODO is it required to have payment item on the terminal screen?
                        acceptSDK.setPaymentItems(paymentItems);

                        // instanceof is false for a null controller, so the Thyron-only setting is
                        // skipped when there is no controller.
                        CNPController controller = acceptSDK.getCNPController();

                        // intercept when thyron waits for ok
                        if(controller instanceof ThyronController){
                            ((ThyronController)controller).setWaitForConfirmationForOffline(true);
                        }

                        acceptSDK.setPaymentTransactionType(AcceptSDK.TransactionType.CARD_PAYMENT);

                        // Always true on this path. The value is applied only when a controller
                        // exists.
                        boolean sendTC = true;

                        // Without a controller setupCNPController reports the failed connection.
                        if (controller != null) {
                            controller.setSendTC(sendTC);
                        }

                        // From here the charge is driven by listener events. Nothing else in this
                        // method runs after the listener is attached.
                        setupCNPController();
                    }
                };

                // Runs only while the one-time flag is set and the reader name contains SPm2. The
                // flag is cleared before the check starts, so a later charge skips the check even
                // if this one fails.
                if (checkForFirmwareUpdate && isSpm2(transactionParams.cardReaderDevice.getName())) {
                    // Check if firmware upgrade is needed only once, and only for SPm2.
                    out("Firmware upgrade: need to check for firmware upgrade.");
                    checkForFirmwareUpdate = false;
                    firmwareUpgrader.checkVersionAndUpgrade(listener);
                } else {
                    // With no check needed, the listener is called synchronously with true, and
                    // the payment starts at once.
                    listener.onUpgradeDone(true);
                }


            }

            // Login failures end the charge. A Network result code becomes NETWORK_ERROR, and any
            // other failure becomes PAYMENT_GATEWAY_ERROR.
            @Override
            public void onOperationFailed(boolean networkError) {
                out("Accept login failed.");
                if(networkError){
                    onTransactionFailed(new TransactionError(TransactionError.Error.NETWORK_ERROR, null));
                }else{
                    onTransactionFailed(new TransactionError(TransactionError.Error.PAYMENT_GATEWAY_ERROR, null));
                }
            }
        });

    }

    /**
     * Installs the listener that drives the rest of the charge. Without a controller the charge
     * fails as CARD_READER_FAILED_TO_CONNECT, and no connection is attempted.
     */
    private void setupCNPController(){
        // check if we have a CNP controller
        CNPController controller = acceptSDK.getCNPController();

        if (controller == null){
            out("No CNP controller.");
            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, null));
            return;
        }

        // set the CNP listener
        acceptSDK.setCNPListenerOnController(new CNPListener() {

            @Override
            public void onProcessUpdate(ProcessState processState) {
                Utils.verifyMainThread();

                out("onProcessUpdate "+processState.toString() +" actionCode "+processState.getActionCode());

                // Most states only map to a progress step. CAPTURE_REQUIRED and
                // PREAUTHORIZATION_REQUIRED send the payment online, as a capture or a
                // preauthorization. States not listed are ignored.
                switch(processState){
                    case CARD_DATA_READ:{
                        reportTransactionProgress(TransactionProgressStep.PROCESSING);
                    }
                    break;
                    case CAPTURE_REQUIRED:{
                        processTransactionOnline(true, false);
                    }
                    break;
                    case SWIPE_OR_INSERT:{
                        reportTransactionProgress(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION);
                    }
                    break;
                    case PREAUTHORIZATION_REQUIRED:{
                        processTransactionOnline(false, false);
                    }
                    break;
                    // When the terminal verifies the signature itself, the app is only asked to
                    // confirm it. Otherwise the customer signs in the app, and
                    // onCustomerSignatureCollected then sends the payment online.
                    case SIGNATURE_REQUIRED:{

                        // action code 112: the signature is verified on the terminal
                        if(processState.getActionCode() == 112){
                            requestSignatureVerification(true);
                            break;
                        }else{
                            requestCustomerSignature();
                        }

                    }
                    break;
                    case PROMPT_REMOVE_CARD: {
                        // notify user about removing the card
                        reportTransactionProgress(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_REMOVAL);
                    } break;
                    case AMOUNT_CONFIRMATION_STARTED: {
                        reportTransactionProgress(TransactionProgressStep.PROCESSING_WAITING_FOR_TERMINAL_ACTION);
                    } break;
                    case AMOUNT_CONFIRMATION_COMPLETED: {
                       reportTransactionProgress(TransactionProgressStep.PROCESSING);
                    } break;
                    case PIN_ENTRY_STARTED:{
                        reportTransactionProgress(TransactionProgressStep.PROCESSING_WAITING_FOR_PIN);
                    }
                    break;
                    case PIN_ENTRY_COMPLETED:{
                        reportTransactionProgress(TransactionProgressStep.PROCESSING);
                    }
                    break;
                    case TC_UPDATE: {
                       reportTransactionProgress(TransactionProgressStep.PROCESSING);
                    } break;
                    // Disconnects and waits. If the adapter then reports idle with action 1 or 4,
                    // onAdapterEvent reconnects through connectToCNPDevice.
                    case RESTARTING_AFTER_CONFIGURATION_UPDATE:{
                        acceptSDK.getCNPController().disconnect();
                        reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER_WAITING_FOR_READER);
                    }
                       break;
                    // A plain restart during a charge is not recovered from. It ends the
                    // transaction as CARD_READER_DISCONNECTED.
                    case RESTARTING:{
                        onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null));
                    }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onProcessStarted(){
                out("onProcessStarted");
            }

            // Maps the final process result to the outcome. Any exception is only logged. Only
            // SUCCESS completes the charge, and any result not listed is reported as
            // TRANSACTION_VOID.
            @Override
            public void onProcessFinished(final ProcessResult processResult, final Exception exception) {
                Utils.verifyMainThread();

                out("onProcessFinished "+processResult.toString());
                if(exception != null){
                    out(exception.getMessage());
                }

                switch (processResult){
                    case SUCCESS:
                        onTransactionSucceeded();
                        break;
                    case VOID_OFFLINE_DECLINED:
                    case VOID:
                        onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_VOID, null));
                        break;
                    case VOID_WITH_REVERSAL_REQUIRED:
                        // The failure is reported only after the reversal request finishes, and it
                        // is the same TRANSACTION_VOID whatever the reversal's ApiResult says.
                        acceptSDK.reverseLastPayment("VOID_WITH_REVERSAL_REQUIRED", new OnRequestFinishedListener<Object>() {
                            @Override
                            public void onRequestFinished(ApiResult apiResult, Object result) {
                                onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_VOID, null));
                            }
                        });
                        break;
                    case VOID_USER_CANCELED_ON_TERMINAL:
                        onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, null));
                        break;
                    case INVALID_APPLICATION_DATA:
                        onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, TransactionError.Reason.INVALID_OR_EXPIRED_CARD, null));
                        break;
                    default:
                        onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_VOID, null));
                        break;
                }

            }

            // Only configuration updates change the progress shown. Every other terminal event is
            // logged and ignored.
            public void onTerminalEvent(TerminalEvent terminalEvent) {
                out("terminalEvent "+terminalEvent.name());
                switch (terminalEvent){
                    case CONFIG_UPDATE_STARTED: {
                        // notify listener about start of terminal config update
                        reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER_UPDATING);
                    } break;
                    case CONFIG_UPDATE_FINISHED: {
                       reportTransactionProgress(TransactionProgressStep.PROCESSING);
                    } break;
                    default:
                        break;
                }
            }

            @Override
            public void onConnectionStarted() {
                out("onConnectionStarted");

            }

            // The card process starts only on a connection that needs no restart. When a restart
            // is required, the device is restarted and nothing starts until a later connection
            // reports no restart.
            @Override
            public void onConnectionEstablished(boolean restartRequired) {
                out("onConnectionEstablished, restart required: "+restartRequired);

                TerminalInfo terminalInfo = acceptSDK.getTerminalInfo();
                if(terminalInfo == null){
                    out("Terminal info is null.");
                }else{
                    out("Terminal info, serial: "+terminalInfo.serialNumber +" firmware:" +
                            terminalInfo.firmwareVersion+" familyname "+terminalInfo.familyName);
                }

                if(!restartRequired){
                    fetchTerminalConfig(new TerminalConfigurationFetchCallback() {

                        @Override
                        public void onFetchFailed() {
                            out("Failed to fetch terminal configuration.");
                            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_UPDATE_FAILED, null));
                        }

                        @Override
                        public void onFetchCompleted(AcceptTerminalConfiguration configuration) {
                            out("Got terminal configuration.");

                            // The card process begins only after the configuration arrives,
                            // because startTransactionProcess takes the fetched configuration as
                            // input.
                            reportTransactionProgress(TransactionProgressStep.PROCESSING);

                            // Set on every fetched configuration before it is handed to
                            // startTransactionProcess.
                            configuration.useGermanCountryCodeBeforeUnification = true;

                            acceptSDK.startTransactionProcess(CardEntryType.SWIPE_OR_ICC, false, configuration);
                        }
                    });
                }else{
                    acceptSDK.getCNPController().restartDevice();
                }
            }

            @Override
            public void onAdapterEvent(AdapterEvent adapterEvent) {
                Utils.verifyMainThread();

                out("onAdapterEvent "+adapterEvent.toString() + " "+adapterEventActionToString(adapterEvent.getActionCode()));

                // ADAPTER_IDLE is the only event whose action code matters. Codes 1 and 4
                // (re)connect, 2, 3, 5 and 6 end the charge, and any other code is ignored.
                // ADAPTER_DISABLED ends the charge as disconnected.
                switch(adapterEvent){
                    case ADAPTER_IDLE:{
                        switch(adapterEvent.getActionCode()){
                            case 1: {
                                // idle: connect to the device
                                connectToCNPDevice();
                            }
                            break;
                            case 2:{
                                // connection failed
                                onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null));
                            }
                            break;
                            case 3:{
                                // connection lost
                                onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null));
                            }
                            break;
                            case 4:{
                                // connection finished: connect to the device
                                connectToCNPDevice();
                            }
                            break;
                            case 5:{
                                // configuration update failed
                                onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_UPDATE_FAILED, null));
                            }
                            break;
                            case 6:{
                                // critical connection failure
                                onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null));
                            }
                             break;
                            default:
                                break;
                        }
                    }
                    break;
                    case ADAPTER_DISABLED: {
                        onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null));
                    } break;
                    default:
                        break;
                }

            }

        },true);

        out("AC controller set listener.");
    }


    /**
     * Builds log text with one field per line. A null result yields a fixed message, and a missing
     * result code prints as empty.
     */
    private String dumpPreauthResult(PreAuthorisationResult result){
        if(result == null){
            return "Preauth result is null.";
        }

        String info = "";

        info += "emvData "+result.getEmvData()+"\n";
        info += "issuerAuthData "+result.getIssuerAuthenticationData()+"\n";
        info += "issuerResponseCode "+result.getIssuerResponseCode()+"\n";
        info += "issuerScript "+result.getIssuerScript()+"\n";
        info += "preauthResultCode"+(result.getPreAuthResultCode() != null ? result.getPreAuthResultCode().toString() : "")+"\n";

        return info;
    }

    /**
     * Builds log text for an SDK payment. For example, a card number of 1234567890123456 is logged
     * as ****3456. A null number, or one of four or fewer characters, is logged unchanged.
     */
    private String dumpPaymentInfo(de.wirecard.accept.sdk.model.Payment payment){
        if(payment == null){
            return "Payment is null.";
        }

        String info = "";

        String gwid = payment.getGUIWID();
        info += "guwid "+gwid+"\n";
        info += "transactionID "+payment.getTransactionId()+"\n";

        // The cardholder's name is not logged, and of the card number only its last four digits.
        String cardNumber = payment.getCardNumber();
        info += "cardNumber "+(cardNumber == null || cardNumber.length() <= 4 ? cardNumber
                : "****"+cardNumber.substring(cardNumber.length() - 4))+"\n";

        info += "cardType "+payment.getCardType()+"\n";

        return info;
    }

    /**
     * Marks the payment as online, then requests preauthorization. The last argument is true for a
     * preauthorization and false for a capture. Every caller in this class passes false for
     * signatureCheckForCaptureRequired. On success, only a capture on a ThyronController gets an
     * explicit notification here; the final outcome still arrives through onProcessFinished.
     */
    private void processTransactionOnline(final boolean isCapture, final boolean signatureCheckForCaptureRequired){

        // if this is processed online set value to true
        acceptSDK.setPaymentIsOnline(true);

        acceptSDK.preauthorizePayment(new OnRequestFinishedListener<PreAuthorisationResult>() {
            @Override
            public void onRequestFinished(ApiResult apiResult, PreAuthorisationResult preauthResult) {
                Utils.verifyMainThread();

                out("preauthorizePayment onRequestFinished");
                if(preauthResult.getPayment() != null){
                    out("Payment: \n");
                    out(dumpPaymentInfo(preauthResult.getPayment()));
                }
                out("apiResult:");
                out(apiResult.toDebugString());
                out("preauthResult: \n");
                out(dumpPreauthResult(preauthResult));

                // A Network ApiResult code or a NETWORK_NOT_AVAILABLE preauth code means the
                // charge failed for lack of network. Any other failure is a decline with a reason
                // derived from the issuer code.
                if(!apiResult.isSuccess()){
                    if((apiResult.getCode() == ApiResult.Code.Network) ||
                       ((preauthResult.getPreAuthResultCode() == PreAuthResultCodeType.NETWORK_NOT_AVAILABLE)) ){
                        onTransactionFailed(new TransactionError(TransactionError.Error.NETWORK_ERROR, null));
                    }else  {
                        onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, getReason(preauthResult.getIssuerResponseCode()), null));
                    }

                }else{
                    if(isCapture){
                        CNPController controller = acceptSDK.getCNPController();
                        if(controller instanceof ThyronController){
                            // tell the terminal that the capture succeeded
                            ((ThyronController)controller).notifyAboutCaptureResult(true, signatureCheckForCaptureRequired);
                        }
                    }
                }
            }
        }, !isCapture);
    }

    /**
     * Builds multi-line log text from an Accept backend error: HTTP code, exception, type and
     * body. A null error yields "No error."
     */
    private String dumpError(AcceptBackendService.Error error){
        if(error == null){
            return "No error.";
        }

        String info = "Error:\n";

        info += "http error code: "+error.httpErrorCode+"\n";
        info += error.optionalException+"\n";
        info += error.type+"\n";
        info += error.optionalBody+"\n";


        return info;
    }

    /**
     * Hands the PNG bytes to the SDK before going online, so the preauthorization carries the
     * signature. A null array is logged as a count of 0.
     */
    @Override
    public void onCustomerSignatureCollected(byte[] signaturePngBytes) {
        acceptSDK.setSignatureBytes(signaturePngBytes);
        out("onCustomerSignatureCollected, byte count = "+(signaturePngBytes != null ? signaturePngBytes.length : "0"));
        processTransactionOnline(false, false);
    }

    /**
     * Reverses the last SDK transaction on a new thread, since the call blocks, and reports the
     * outcome on the main thread. The charge always fails with SIGNATURE_ERROR, even if the
     * reversal errs or returns null.
     */
    @Override
    public void doOnCustomerSignatureFailedToCollect(){
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final AcceptBackendService.Response response =
                        acceptSDK.reverseTransaction(AcceptSDK.getLastTransactionID());
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(response !=null) {
                            out("No signature collected. Transaction reversed. \n" + response.toString());
                            if (response.hasError()) {
                                out("Reversal error: " + response.getError().toString());
                            }
                        }
                        onTransactionFailed(new TransactionError(TransactionError.Error.SIGNATURE_ERROR, null));
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Runs on adapter idle actions 1 and 4, so it can run more than once per charge. It resolves
     * the device from terminalAddress each time. When no device is found, the charge fails as
     * CARD_READER_FAILED_TO_CONNECT.
     */
    private void connectToCNPDevice(){
        // get the device
        device = acceptSDK.getCNPDeviceForTerminalAddress(terminalAddress);
        if(device == null){
            out("Did not find bound bluetooth device for wirecard.");
            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, null));
        }else{
            reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER);

            out("CNPDevice Name: "+device.getName()+" Address: "+device.getAddress());
            acceptSDK.connectToDevice(device, false, true, ACCEPT_SDK_CONNECT_TIMEOUT_SECONDS);
        }
    }

    // -- cleanup and lifecycle

    @Override
    protected void cleanup(){

        // Undoes the charge's SDK state: signature, items and login. The listener is detached
        // before cancel, so events raised while the process is cancelled do not reach this
        // manager's handlers.
        out("cleanup");

        acceptSDK.clearSignature();
        acceptSDK.clearPaymentItems();

        acceptSDK.logout();


        CNPController controller = acceptSDK.getCNPController();
        if(controller != null){
            controller.setCNPListener(null,true);
            // here we cancel the whole transaction if in progress (do not only disconnect - this is one level up)
            controller.cancel();
        }

        // Cleared so a later charge must supply its address again through doChargePaymentAmount.
        terminalAddress = null;
    }

    /**
     * acceptSDK.finish() comes last because cleanup still calls into the SDK.
     */
    @Override
    public void destroy(){
        super.destroy();
        out("destroy");
        cleanup();
        acceptSDK.finish();
    }

    /**
     * Both cancel flags are set before cleanup, so worker results that arrive later are dropped in
     * their posted runnables instead of restarting the flow. An upgrade already in progress also
     * restarts the device.
     */
    @Override
    public void cancelTransaction(){
        super.cancelTransaction();

        firmwareUpgrader.cancelUpgrade();
        terminalConfigurationRequested = false;

        cleanup();
    }

    /**
     * Returns the SDK terminal log, then the communication log, each keeping only its last part.
     * For example, a 50,000-character communication log has off = 10,000, so its first 10,000
     * characters are dropped and its last 40,000 are kept.
     */
    @Override
    protected String getTerminalLog(){
        StringBuilder buffer = new StringBuilder("");

        String log = AcceptSDK.getLogs();
        int len = log.length();

        buffer.append("TERMINAL LOG: total "+len+" bytes. \n\n");

        if(len > MAX_TERMINAL_LOG_LEN){
            int off = len - MAX_TERMINAL_LOG_LEN;
            buffer.append("*** truncated "+off+" bytes ***\n...");
            String needed = log.substring(off);
            buffer.append(needed);

        }else{
            buffer.append(log);
        }

        // append the communication log
        log = AcceptSDK.getCommunicationLogs();
        len = log.length();

        buffer.append("\n\nCOMMUNICATION LOG: total "+len+" bytes. \n\n");

        if(len > MAX_COMMUNICATION_LOG_LEN){
            int off = len - MAX_COMMUNICATION_LOG_LEN;
            buffer.append("*** truncated "+off+" bytes ***\n...");
            String needed = log.substring(off);
            buffer.append(needed);
        }else{
            buffer.append(log);
        }

        return buffer.toString();
    }

    /**
     * Names the ADAPTER_IDLE action codes for logging. They match the cases handled in
     * onAdapterEvent, and any code outside 1 to 6 keeps the default text.
     */
    private String adapterEventActionToString(int eventAction){
        String string = "Unknown adapter event action";

        switch(eventAction){
            case 1: string = "ACTION_IDLE";
                break;
            case 2: string = "ACTION_IDLE_CONNECTION_FAILED";
                break;
            case 3: string = "ACTION_IDLE_CONNECTION_LOST";
                break;
            case 4: string = "ACTION_IDLE_CONNECTION_FINISHED";
                break;
            case 5: string = "ACTION_IDLE_CONF_UPDATE_FAILED";
                break;
            case 6: string = "ACTION_IDLE_CONNECTION_FAILED_CRITICAL";
                break;
        }

        return string;
    }

    /**
     * Returns null unless the issuer code parses to 51 or 65. For example, "51" gives
     * FUNDS_OR_CREDIT_LIMIT_EXCEEDED, and "05" parses to 5, which gives null. Text that is not a
     * number, including null, throws NumberFormatException, which is logged and also gives null.
     */
    private TransactionError.Reason getReason(String issuerResponseCode){
        TransactionError.Reason reason = null;

        try{
            int code = Integer.parseInt(issuerResponseCode);
            switch(code){
                case 5:
                    // no specific reason
                    break;
                case 51:
                    //Funds or credit limit exceeded.
                    reason = TransactionError.Reason.FUNDS_OR_CREDIT_LIMIT_EXCEEDED;
                    break;
                case 65:
                    // Withdrawal count limit exceeded
                    reason = TransactionError.Reason.WITHDRAWAL_COUNT_LIMIT_EXCEEDED;
                    break;
            }
        }catch(NumberFormatException ne){
            out("Invalid issuer code: "+issuerResponseCode);
        }

        return reason;
    }

    /**
     * Runs the SPm2 firmware upgrade in steps. First it fetches the backend version on a worker
     * thread. On the main thread it then decides whether an update is needed and downloads the
     * file on another worker. Next it connects to the reader with its own listener, and finally it
     * reports through onUpgradeDone. Each step posts to the main thread and checks cancelling
     * first, so a cancelled upgrade never calls the listener.
     */
    private class FirmwareUpgrader {
        private FirmwareUpgradeListener listener;
        /**
         * restarted and connecting are set by the connection callbacks. connecting only suppresses
         * the idle log. finishedUpdate stops adapter events after a finished update from being
         * treated as failures.
         */
        private boolean restarted = false;
        private boolean finishedUpdate = false;
        private boolean connecting = false;
        /**
         * Set by cancelUpgrade and checked by each posted step, which then returns without calling
         * the listener.
         */
        private volatile boolean cancelling = false;
        /**
         * True only between the start of the reader connection in handleFirmwareFileReady and its
         * end. While it is true, cancelUpgrade restarts the device.
         */
        private boolean isUpgradingFirmware = false;

        /**
         * Checks backend for new firmware version.
         * If there is new firmware version, this method also upgrades firmware on connected SPm2.
         * Notifies listener when upgrade is done.
         */
        public void checkVersionAndUpgrade(FirmwareUpgradeListener listener) {
            // Resets all state, so a check always starts fresh even if an earlier check ended
            // part-way.
            this.listener = listener;
            finishedUpdate = false;
            connecting = false;
            restarted = false;
            cancelling = false;
            isUpgradingFirmware = false;

            out("Firmware upgrade: checking for firmware version.");

            // reset the saved firmware version
            acceptSDK.saveCurrentVersionOfFirmwareInBackend(null);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    terminalConfigurationRequested = true;

                    final AcceptBackendService.Response<AcceptFirmwareVersion, Void> firmwareVersion =
                            acceptSDK.fetchFirmwareVersionInfo();

                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The worker thread is not interrupted on cancel. Its result is simply
                            // discarded here.
                            if (cancelling) {
                                out("Firmware upgrade: Cancelled (during fetchFirmwareVersionInfo).");
                                return;
                            }

                            // A failed fetch, a null body or an empty URL ends the check through
                            // notifyListener(false). The payment flow still continues, because
                            // onUpgradeDone ignores the flag.
                            if (firmwareVersion != null && !firmwareVersion.hasError()) {
                                AcceptFirmwareVersion version = firmwareVersion.getBody();
                                if(version == null || TextUtils.isEmpty(version.url)) {
                                    out("Firmware upgrade: Current version of firmware on backend has invalid data.");
                                    notifyListener(false);
                                    return;
                                }

                                out("Firmware upgrade: Current version of firmware on backend: " + version.version);
                                try {
                                    if(TerminalInfo.needsFirmwareUpdate(version.version)) {
                                        out("Firmware upgrade: Firmware upgrade needed.");
                                        // Save number and url.
                                        AcceptSDK.saveCurrentVersionOfFirmwareInBackend(new FirmwareNumberAndUrl(version.version, version.url));
                                        // loadFirmware reads the version and URL back from the
                                        // values saved on the line above.
                                        loadFirmware();
                                    } else {
                                        out("Firmware upgrade: Firmware upgrade not needed.");
                                        notifyListener(true);
                                    }
                                } catch (RuntimeException exception) {
                                    out("Firmware upgrade: Exception when checking for firmware update: " + exception.getMessage());
                                    notifyListener(false);
                                }
                            } else {
                                out("Firmware upgrade: Failed to get firmware version from server.");
                                notifyListener(false);
                            }
                        }
                    });
                }
            });

            thread.start();
        }

        /**
         * Before the reader connection starts, this only sets the flag, and pending steps then
         * drop their results. Once the upgrade is connected, the device is restarted.
         */
        public void cancelUpgrade() {
            out("cancel upgrade: "+isUpgradingFirmware);

            cancelling = true;

            if(isUpgradingFirmware) {
                out("Firmware upgrade: Cancelling the already started upgrade - restarting the device.");
                acceptSDK.getCNPController().restartDevice();
                isUpgradingFirmware = false;
            }
        }

        /**
         * Downloads and extracts the firmware file on a new thread, because the download blocks.
         * An IOException marks the step as failed. The result is handled on the main thread, and a
         * failure clears the saved version and reports false to the listener.
         */
        private void loadFirmware() {
            out("Firmware upgrade: Starting to download firmware.");

            final FirmwareNumberAndUrl firmwareNumberAndUrl = AcceptSDK.getCurrentVersionOfSavedFirmwareInBackend();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success;
                    try {
                        TerminalInfo.downloadSaveAndExtractZipFile(getContext(), firmwareNumberAndUrl.getFwUrl());
                        success = true;
                    } catch (IOException e) {
                        out("Firmware upgrade: Exception downloading firmware: " + e.getMessage());
                        success = false;
                    }

                    final boolean isSuccess = success;
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelling) {
                                out("Firmware upgrade: Cancelled (during downloadSaveAndExtractZipFile).");
                                return;
                            }
                            if (isSuccess) {
                                out("Firmware upgrade: Starting to upgrade.");
                                handleFirmwareFileReady();
                            } else {
                                out("Firmware upgrade: Failed to open the zipped upgraded file.");
                                // Could not download file; continue without upgrade.
                                acceptSDK.saveCurrentVersionOfFirmwareInBackend(null);
                                listener.onUpgradeDone(false);
                            }
                        }
                    });
                }
            });

            thread.start();
        }

        /**
         * Must run on the main thread. It clears the saved version and the upgrading flag before
         * calling the listener, so the payment flow continues with the upgrader idle.
         */
        private void notifyListener(boolean success) {
            Utils.verifyMainThread();
            // Return to starting state.
            acceptSDK.saveCurrentVersionOfFirmwareInBackend(null);
            isUpgradingFirmware = false;
            listener.onUpgradeDone(success);
        }

        /**
         * Installs a listener that handles only firmware and connection events. The charge
         * listener is attached afterwards by setupCNPController, which onUpgradeDone reaches.
         */
        private void handleFirmwareFileReady() {
            out("Firmware upgrade: File is ready.");

            restarted = false;
            connecting = true;

            out("Firmware upgrade: Connecting to card reader.");

            final CNPController controller = acceptSDK.getCNPController();

            // get the device for the terminal address
            device = acceptSDK.getCNPDeviceForTerminalAddress(terminalAddress);

            controller.setCNPListener(new CNPListener() {
                public void onTerminalEvent(TerminalEvent terminalEvent) {
                    out("Firmware upgrade: Terminal event:" + terminalEvent);
                    switch (terminalEvent) {
                        // finishedUpdate is set first, so adapter events caused by the reader
                        // restarting after the update do not report a failure.
                        case FIRMWARE_UPDATE_FINISHED: {
                            out("Firmware upgrade: Finished.");
                            finishedUpdate = true;

                            AcceptSDK.saveCurrentVersionOfFirmwareInBackend(null);

                            reportTransactionProgress(TransactionProgressStep.PROCESSING);
                            notifyListener(true);
                        } break;
                        case FIRMWARE_UPDATE_STARTED: {
                            out("Firmware upgrade: Started.");
                            reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER_UPDATING);
                        } break;
                        case FIRMWARE_UPDATE_AVAILABLE:
                        case CONFIG_UPDATE_STARTED:
                        case CONFIG_UPDATE_FINISHED: {
                            out("Firmware upgrade: Ignoring "+terminalEvent);
                        } break;
                    }
                }

                public void onProcessUpdate(ProcessState processState) {

                }

                public void onProcessStarted() {

                }

                public void onProcessFinished(ProcessResult processResult, Exception e) {

                }

                public void onConnectionStarted() {
                    out("Firmware upgrade: Connection started.");
                }

                // A required restart is recorded only once. No restart is started from here.
                public void onConnectionEstablished(boolean restartRequired) {
                    out("Firmware upgrade: Connection established, restart required: " + restartRequired);

                    connecting = false;

                    if (restartRequired && !restarted) {
                        out("Firmware upgrade: restarting reader.");
                        restarted = true;
                    }
                }

                public void onAdapterEvent(AdapterEvent adapterEvent) {
                    out("Firmware upgrade: Adapter event: " + adapterEvent);
                    switch (adapterEvent) {
                        case ADAPTER_IDLE:

                            out("Firmware upgrade: Idle with action: "+adapterEvent.getActionCode());

                            // Action 1 only logs. Actions 2 to 6 end the upgrade as failed unless
                            // it has already finished.
                            switch (adapterEvent.getActionCode()) {
                                case 1:
                                    if(!connecting && !finishedUpdate){
                                        out("Firmware upgrade: connection lost (idle).");
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    if (!finishedUpdate) {
                                        out("Firmware upgrade: connection lost.");
                                        notifyListener(false);
                                    }
                                    break;
                            }
                            break;
                        // A disabled adapter before the update finishes also counts as a lost
                        // connection and reports failure.
                        case ADAPTER_DISABLED:
                            if (!finishedUpdate) {
                                out("Firmware upgrade: connection lost.");
                                notifyListener(false);
                            }
                            break;
                    }
                }

            });

            // Set just before connecting, so a cancel from now on restarts the device instead of
            // only setting the flag.
            isUpgradingFirmware = true;
            controller.connectToDevice(device, true, true, -1L);
        }

    }

    /**
     * Case-sensitive substring test. For example, "Reader SPm2 01" matches but "spm2" does not.
     */
    private boolean isSpm2(String cardReaderName){
        return cardReaderName.contains("SPm2");
    }

    /**
     * A null reader yields a null address.
     */
    private String getTerminalAddress(CardReaderDevice reader){
        return reader != null ? reader.getAddressString() : null;
    }


    /**
     * Results arrive on the main thread. A fetch that fails its precondition or is cancelled calls
     * neither method.
     */
    private interface TerminalConfigurationFetchCallback {
        void onFetchFailed();
        void onFetchCompleted(AcceptTerminalConfiguration configuration);
    }

    /**
     * Called on the main thread once per login attempt.
     */
    private interface LoginToAcceptCallback {
        void onOperationSucceeded();
        void onOperationFailed(boolean networkError);
    }

    /**
     * Called on the main thread, either synchronously when no check runs or from the upgrader's
     * posted steps. It is not called after cancelUpgrade.
     */
    interface FirmwareUpgradeListener {
        void onUpgradeDone(boolean success);
    }

}
