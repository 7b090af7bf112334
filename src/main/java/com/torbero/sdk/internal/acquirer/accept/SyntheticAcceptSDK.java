/*
 * Stands in for the card-payment SDK by replaying a fixed sequence of terminal events in place of
 * a real reader and backend. setPaymentItems picks the authorization path and the final result
 * from the first item's price, and the inner controller reads both fields when each event fires.
 * setCNPListenerOnController must run before connectToDevice or startTransactionProcess, because
 * it creates the Handler that every event is posted on. Each event reaches the listener one second
 * after the one before it. The flow then waits at a preauthorization or signature state until
 * preauthorizePayment delivers SUCCESS, which resumes it up to onProcessFinished.
 */
package com.torbero.sdk.internal.acquirer.accept;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;

import com.torbero.sdk.internal.utils.Logger;

import de.wirecard.accept.sdk.AcceptSDK;
import de.wirecard.accept.sdk.ApiResult;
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
import de.wirecard.accept.sdk.cnp.DiscoveryListener;
import de.wirecard.accept.sdk.cnp.PreAuthResultCodeType;
import de.wirecard.accept.sdk.cnp.PreAuthorisationResult;
import de.wirecard.accept.sdk.cnp.RiskManagment;
import de.wirecard.accept.sdk.cnp.observer.AdapterEvent;
import de.wirecard.accept.sdk.cnp.observer.CNPListener;
import de.wirecard.accept.sdk.cnp.observer.ProcessResult;
import de.wirecard.accept.sdk.cnp.observer.ProcessState;
import de.wirecard.accept.sdk.model.PaymentItem;
import de.wirecard.accept.sdk.model.TerminalInfo;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class SyntheticAcceptSDK implements AcceptSDKSurface
{
    /**
     * Matched with equals, which also compares scale: 4.99 leaves a remainder of 0.99 and matches,
     * while 4.990 leaves 0.990 and does not.
     */
    private final static BigDecimal DOT99 = new BigDecimal("0.99");
    private final static int HUNDRED = 100;
    private final static String TERMINAL_SERIAL_NUMBER = "36408082";

    /**
     * Steps of the simulated flow; executePaymentEvent maps each one to a listener callback and
     * usually to the next step.
     */
    private enum PaymentEvent
    {
        POS_CONNECT_TO_DEVICE,
        POS_START_TRANSACTION,
        TERMINAL_SWIPE_OR_INSERT,
        TERMINAL_CARD_DATA_READ,
        TERMINAL_AMOUNT_CONFIRMATION_STARTED,
        TERMINAL_AMOUNT_CONFIRMATION_COMPLETED,
        TERMINAL_PIN_ENTRY_STARTED,
        TERMINAL_PIN_ENTRY_COMPLETED,
        TERMINAL_PREAUTHORIZATION_REQUIRED,
        TERMINAL_SIGNATURE_REQUIRED,
        TERMINAL_SIGNATURE_CONFIRMATION_REQUIRED,
        TERMINAL_SUCCESS,
        GATEWAY_PREAUTHORIZATION_SUCCESS
    }

    /**
     * Chooses which branch the flow takes after amount confirmation and again after
     * preauthorization succeeds.
     */
    private enum AuthorizationType
    {
        PIN,
        SIGNATURE
    }

    /**
     * Set by setPaymentItems and read later, inside posted runnables, so setPaymentItems must run
     * before a transaction starts.
     */
    private AuthorizationType authorizationType;
    /**
     * Passed to onProcessFinished when TERMINAL_SUCCESS fires.
     */
    private ProcessResult paymentResult;
    /**
     * Created in init; every method that forwards to it needs init to have run first.
     */
    private SyntheticCNPController controller;

    @Override
    public void init(Context applicationContext, String clientId, String clientSecret, String apiPath, AcceptSDK.GratuityType gratuity)
    {
        // The client id, secret, API path and gratuity are not used; only the context is passed
        // on.
        controller = new SyntheticCNPController(applicationContext);
    }

    @Override public void finish() { }
    @Override public void logout() { }

    @Override
    public boolean login(String username, String password, OnRequestFinishedListener<Object> requestFinishedListener)
    {
        // A Handler made with no arguments binds to the calling thread's Looper, so the callback
        // runs on that thread once login has already returned true.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestFinishedListener.onRequestFinished(new ApiResult(ApiResult.Code.Ok), null);
            }
        });
        return true;
    }

    @Override
    public String getToken()
    {
        return null;
    }

    @Override
    public String startPayment()
    {
        // A fresh random id on every call; it is not stored, and no other method reads it.
        return UUID.randomUUID().toString();
    }

    @Override
    public void setPaymentTransactionType(AcceptSDK.TransactionType transactionType)
    {
    }

    @Override
    public void setPaymentCallbackURL(String openPaymentCallbackURL)
    {
    }

    @Override
    public void setDisplayCurrency(String displayCurrency)
    {
    }

    @Override
    public void setPaymentItems(List<PaymentItem> items)
    {
        // A price of exactly 100 selects the signature flow, a price ending in .99 yields a voided result
        BigDecimal price = items.get(0).getPrice();
        // intValue truncates rather than rounds, so 100.00 and 100.75 both select SIGNATURE, while
        // 99.99 and 101.00 select PIN. The list must hold at least one item, since only index 0 is
        // read.
        authorizationType = (price.intValue() == HUNDRED) ? AuthorizationType.SIGNATURE : AuthorizationType.PIN;
        // Example: 12.99 gives a remainder of 0.99 and so VOID, and 12.50 gives SUCCESS; 100.99 is
        // both SIGNATURE and VOID.
        paymentResult = price.remainder(BigDecimal.ONE).equals(DOT99) ? ProcessResult.VOID : ProcessResult.SUCCESS;
        Logger.d("SYN AcceptSDK authorizationType = "+authorizationType+"; paymentResult = "+paymentResult);
    }

    @Override
    public void clearPaymentItems()
    {
    }

    @Override
    public void setPaymentIsOnline(boolean isOnline)
    {
    }

    @Override
    public CNPController<?> getCNPController()
    {
        return controller;
    }

    @Override
    public CNPDevice getCNPDeviceForTerminalAddress(String address)
    {
        // The address is ignored, and each call returns a new inert device.
        return new SyntheticCNPDevice();
    }

    @Override
    public void connectToDevice(CNPDevice<?, ?> device, boolean disconnectCurrent, boolean sync, long timeout)
    {
        // Only queues POS_CONNECT_TO_DEVICE; the device and the other arguments have no effect.
        controller.connectToDeviceSynthetic(device, disconnectCurrent, sync, timeout);
    }

    @Override
    public void startTransactionProcess(CardEntryType cardEntryType, boolean useCredit, AcceptTerminalConfiguration terminalConfiguration)
    {
        // Starts the timed chain with POS_START_TRANSACTION; the card entry type, credit flag and
        // configuration are ignored.
        controller.startTransactionProcessSynthetic(cardEntryType, useCredit, terminalConfiguration);
    }

    @Override
    public void setCNPListenerOnController(CNPListener listener, boolean force)
    {
        // The force flag is ignored; this call also creates the controller's Handler, which the
        // later events depend on.
        controller.setCNPListenerSynthetic(listener);
    }

    @Override
    public boolean reverseLastPayment(String destinationAddress, OnRequestFinishedListener<Object> requestFinishedListener)
    {
        // Reports that no reversal was started and never calls the listener.
        return false;
    }

    @Override
    public AcceptBackendService.Response<AcceptTransaction, AcceptReverseErrors> reverseTransaction(String tid)
    {
        return null;
    }

    @Override
    public AcceptBackendService.Response<AcceptFirmwareVersion, Void> fetchFirmwareVersionInfo()
    {
        return null;
    }

    @Override
    public String getLastApplicationCryptogram()
    {
        return null;
    }

    @Override
    public String getLastTransactionID()
    {
        return null;
    }

    @Override
    public void setSignatureBytes(byte[] signatureBytes)
    {
    }

    @Override
    public void clearSignature()
    {
    }

    @Override
    public TerminalInfo getTerminalInfo()
    {
        // Only the serial number is filled in; the other three fields are null.
        return new TerminalInfo(TERMINAL_SERIAL_NUMBER, null, null, null);
    }

    @Override
    public AcceptBackendService.Response<AcceptTerminalConfiguration, Void> fetchTerminalConfiguration(final String terminalId)
    {
        // Returns a default configuration whatever terminalId is passed.
        final AcceptTerminalConfiguration configuration = new AcceptTerminalConfiguration();
        return new AcceptBackendService.Response<>(configuration);
    }

    @Override
    public boolean preauthorizePayment(final OnRequestFinishedListener<PreAuthorisationResult> requestFinishedListener, boolean print)
    {
        // Needs a Looper on the calling thread, like login. The print flag is ignored.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The caller's listener receives the result first, and only then is the controller
                // told. Its event fires one second later, so TERMINAL_SUCCESS arrives two seconds
                // after this callback on the PIN path, or three on the signature path.
                PreAuthorisationResult preAuthorisationResult = new PreAuthorisationResult(PreAuthResultCodeType.SUCCESS);
                requestFinishedListener.onRequestFinished(new ApiResult(ApiResult.Code.Ok), preAuthorisationResult);
                controller.setPreauthorizationResult(preAuthorisationResult);
            }
        }, 1000);
        return true;
    }

    @Override
    public AcceptBackendService.Response<AcceptTransaction, Void> certifyTransaction(final String tid, final String arpc)
    {
        // A default transaction whatever tid and arpc are passed.
        AcceptTransaction transaction = new AcceptTransaction();
        return new AcceptBackendService.Response<>(transaction);
    }

    @Override
    public void saveCurrentVersionOfFirmwareInBackend(FirmwareNumberAndUrl firmwareInfo)
    {
    }

    @Override
    public FirmwareNumberAndUrl getCurrentVersionOfSavedFirmwareInBackend()
    {
        return null;
    }

    /**
     * Drives the simulated flow. Most overridden adapter and device methods do nothing or return
     * null, because the outer class calls the *Synthetic methods directly.
     */
    private class SyntheticCNPController extends CNPController
    {
        /**
         * Receives every simulated callback; it is assigned in setCNPListenerSynthetic.
         */
        private CNPListener listener;
        /**
         * Stays null until setCNPListenerSynthetic runs, and each later call to it replaces the
         * Handler.
         */
        Handler handler;

        public SyntheticCNPController(Context context)
        {
            super(context);
        }

        @Override public void restartDevice()
        {
        }

        @Override public List getBoundDevices()
        {
            return null;
        }

        @Override public CNPDevice<?, ?> getLastConnectedDevice()
        {
            return null;
        }

        /**
         * Left empty, since connections are simulated through connectToDeviceSynthetic instead.
         */
        @Override
        protected void connect(CNPDevice device, boolean disconnectCurrent, boolean sync, long timeout)
        {
        }

        @Override public void disconnect()
        {
        }

        public void setPreauthorizationResult(PreAuthorisationResult preAuthorisationResult)
        {
            // Only SUCCESS moves the flow on; any other code leaves it waiting at
            // PREAUTHORIZATION_REQUIRED or SIGNATURE_REQUIRED with no further event.
            switch(preAuthorisationResult.getPreAuthResultCode())
            {
                case SUCCESS:
                    executePaymentEvent(PaymentEvent.GATEWAY_PREAUTHORIZATION_SUCCESS);
                    break;
            }
        }

        /**
         * Left empty, since transactions are simulated through startTransactionProcessSynthetic.
         */
        @Override
        protected void startTransaction(AcceptTerminalConfiguration terminalConfiguration) throws IllegalArgumentException
        {
        }

        @Override
        public void cancel()
        {
        }

        @Override public void voidTransaction()
        {
        }

        public void setCNPListenerSynthetic(CNPListener listener)
        {
            this.listener = listener;
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted without a delay, so ADAPTER_IDLE reaches the listener before any
                    // event queued later with the one-second delay.
                    listener.onAdapterEvent(AdapterEvent.eventFor(AdapterEvent.ADAPTER_IDLE, 1));
                }
            });
        }

        @Override public void searchForDevices(DiscoveryListener listener)
        {
        }

        @Override public void stopSearchingForDevices()
        {
        }

        public void connectToDeviceSynthetic(CNPDevice<?, ?> device, boolean disconnectCurrent, boolean sync, long timeout)
        {
            // The connection callbacks end this chain, and no transaction step follows on its own.
            executePaymentEvent(PaymentEvent.POS_CONNECT_TO_DEVICE);
        }

        public void startTransactionProcessSynthetic(CardEntryType cardEntryType, boolean useCredit, AcceptTerminalConfiguration terminalConfiguration)
        {
            // Example for PIN: if this is called at t=0, SWIPE_OR_INSERT arrives at 2s and
            // PREAUTHORIZATION_REQUIRED at 8s, one step per second.
            executePaymentEvent(PaymentEvent.POS_START_TRANSACTION);
        }

        // Simulates the terminal: each event is reported after a delay and schedules the next step
        private void executePaymentEvent(final PaymentEvent event)
        {
            // Each call posts exactly one runnable; a step schedules the next from inside run, so
            // the chain advances through the message queue rather than by growing the call stack.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch(event)
                    {
                        case POS_CONNECT_TO_DEVICE:
                            listener.onConnectionStarted();
                            listener.onConnectionEstablished(false);
                            break;
                        case POS_START_TRANSACTION:
                            listener.onProcessStarted();
                            // Each case from here reports its state and then queues its successor,
                            // except the steps that wait for preauthorization and
                            // TERMINAL_SUCCESS.
                            executePaymentEvent(PaymentEvent.TERMINAL_SWIPE_OR_INSERT);
                            break;
                        case TERMINAL_SWIPE_OR_INSERT:
                            // The signature path reports an entry mode of 3 and the PIN path
                            // reports 0.
                            int cardEntryMode = (authorizationType == AuthorizationType.SIGNATURE) ? 3 : 0;
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.SWIPE_OR_INSERT, cardEntryMode));
                            executePaymentEvent(PaymentEvent.TERMINAL_CARD_DATA_READ);
                            break;
                        case TERMINAL_CARD_DATA_READ:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.CARD_DATA_READ, 0));
                            executePaymentEvent(PaymentEvent.TERMINAL_AMOUNT_CONFIRMATION_STARTED);
                            break;
                        case TERMINAL_AMOUNT_CONFIRMATION_STARTED:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.AMOUNT_CONFIRMATION_STARTED, 0));
                            executePaymentEvent(PaymentEvent.TERMINAL_AMOUNT_CONFIRMATION_COMPLETED);
                            break;
                        case TERMINAL_AMOUNT_CONFIRMATION_COMPLETED:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.AMOUNT_CONFIRMATION_COMPLETED, 0));
                            // A null authorizationType, meaning setPaymentItems was never called,
                            // makes this switch throw a NullPointerException on the Handler's
                            // thread.
                            switch(authorizationType)
                            {
                                case PIN:
                                    executePaymentEvent(PaymentEvent.TERMINAL_PIN_ENTRY_STARTED);
                                    break;
                                case SIGNATURE:
                                    executePaymentEvent(PaymentEvent.TERMINAL_SIGNATURE_REQUIRED);
                                    break;
                            }
                            break;
                        case TERMINAL_PIN_ENTRY_STARTED:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.PIN_ENTRY_STARTED, 0));
                            executePaymentEvent(PaymentEvent.TERMINAL_PIN_ENTRY_COMPLETED);
                            break;
                        case TERMINAL_PIN_ENTRY_COMPLETED:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.PIN_ENTRY_COMPLETED, 0));
                            executePaymentEvent(PaymentEvent.TERMINAL_PREAUTHORIZATION_REQUIRED);
                            break;
                        // The PIN path stops here until setPreauthorizationResult queues
                        // GATEWAY_PREAUTHORIZATION_SUCCESS.
                        case TERMINAL_PREAUTHORIZATION_REQUIRED:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.PREAUTHORIZATION_REQUIRED, 101));
                            break;
                        // The signature path also stops here and resumes only through a successful
                        // preauthorization.
                        case TERMINAL_SIGNATURE_REQUIRED:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, 111));
                            break;
                        // Reports SIGNATURE_REQUIRED again, with 112 in place of 111, before the
                        // flow completes.
                        case TERMINAL_SIGNATURE_CONFIRMATION_REQUIRED:
                            listener.onProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, 112));
                            executePaymentEvent(PaymentEvent.TERMINAL_SUCCESS);
                            break;
                        // Ends the flow; the result is read now, so a setPaymentItems call made
                        // during the flow changes it.
                        case TERMINAL_SUCCESS:
                            listener.onProcessFinished(paymentResult, null);
                            break;
                        // PIN finishes at once, while the signature path first passes through
                        // signature confirmation, which adds one second.
                        case GATEWAY_PREAUTHORIZATION_SUCCESS:
                            switch(authorizationType)
                            {
                                case PIN:
                                    executePaymentEvent(PaymentEvent.TERMINAL_SUCCESS);
                                    break;
                                case SIGNATURE:
                                    executePaymentEvent(PaymentEvent.TERMINAL_SIGNATURE_CONFIRMATION_REQUIRED);
                                    break;
                            }
                            break;
                    }
                }
            }, 1000);
        }

        @Override protected RiskManagment getDefaultRiskManagment()
        {
            return null;
        }

        @Override protected String getAdapterName()
        {
            return null;
        }

        @Override protected String getAdapterNameCap()
        {
            return null;
        }

        @Override protected String getAdapterNameShort()
        {
            return null;
        }

        @Override public String getDeviceType()
        {
            return null;
        }

        @Override public void connectAndConfigure(CNPDevice device, ConfigureListener configureListener)
        {
        }

        @Override public void enableAdapter()
        {
        }

        @Override public void disableAdapter()
        {
        }

        @Override public void destroy(boolean disableAdapter)
        {
        }

        @Override protected LastProcessState getDefaultLastProcessState()
        {
            return null;
        }

    }

    /**
     * Inert device returned by getCNPDeviceForTerminalAddress. Every getter returns null, false or
     * 0, and writeToParcel writes nothing, so a parcelled copy carries no data.
     */
    private class SyntheticCNPDevice extends CNPDevice
    {
        @Override public String getName()
        {
            return null;
        }

        @Override public String getAddress()
        {
            return null;
        }

        @Override public boolean isBound()
        {
            return false;
        }

        @Override public int describeContents()
        {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags)
        {
        }

        @Override public Object getDevice(Object cnpController)
        {
            return null;
        }

        @Override public JSONObject toJSON()
        {
            return null;
        }

    }
}
