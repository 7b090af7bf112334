/*
 * Declares, as instance methods, the card-terminal payment operations the rest of the package
 * calls: session setup and login, configuring the current payment, finding and connecting a card
 * reader and starting a card transaction, backend requests that return a Response pairing a result
 * type with an error type, and clearing state after a payment. Code written against this interface
 * does not touch the static SDK directly, so any implementation, such as OfficialAcceptSDK, can
 * stand behind it.
 */
package com.torbero.sdk.internal.acquirer.accept;

import android.content.Context;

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

/** Indirection over the official AcceptSDK static API. */
public interface AcceptSDKSurface {
    /**
     * In OfficialAcceptSDK this does more than initialise: it also loads SDK extensions with the
     * application context and switches SDK debug output off.
     */
    void init(Context context,
              String clientId,
              String clientSecret,
              String apiPath,
              AcceptSDK.GratuityType gratuityType);

    boolean login(String username,
                  String password,
                  OnRequestFinishedListener<Object> callback);

    void logout();

    String getToken();

    void setDisplayCurrency(String currencyCode);

    String startPayment();

    void setPaymentCallbackURL(String callbackUrl);

    void setPaymentItems(List<PaymentItem> paymentItems);

    void setPaymentTransactionType(AcceptSDK.TransactionType transactionType);

    TerminalInfo getTerminalInfo();

    CNPController<?> getCNPController();

    /**
     * May return a device whose address differs from the one given, because OfficialAcceptSDK
     * prefers the last connected device and only searches bound devices by address when there is
     * none; null means nothing was found.
     */
    CNPDevice getCNPDeviceForTerminalAddress(String address);

    void setCNPListenerOnController(CNPListener listener, boolean stealthMode);

    void connectToDevice(CNPDevice<?, ?> device,
                         boolean enableQPOS,
                         boolean enableSmartPOS,
                         long connectionDelay);

    void startTransactionProcess(CardEntryType cardEntry,
                                 boolean useAntiFraud,
                                 AcceptTerminalConfiguration terminalConfiguration);

    /**
     * Backend calls like this one hand back the response as the method's return value instead of
     * through a listener; the second type parameter is the error type, Void where none is
     * declared.
     */
    AcceptBackendService.Response<AcceptTerminalConfiguration, Void> fetchTerminalConfiguration(String terminalId);

    void setPaymentIsOnline(boolean isOnline);

    boolean preauthorizePayment(OnRequestFinishedListener<PreAuthorisationResult> callback,
                                boolean print);

    boolean reverseLastPayment(String destinationAddress,
                               OnRequestFinishedListener<Object> callback);

    String getLastApplicationCryptogram();

    AcceptBackendService.Response<AcceptTransaction, Void> certifyTransaction(String tid, String arpc);

    String getLastTransactionID();

    void setSignatureBytes(byte[] signatureBytes);

    AcceptBackendService.Response<AcceptTransaction, AcceptReverseErrors> reverseTransaction(String tid);

    void clearSignature();

    void clearPaymentItems();

    void finish();

    FirmwareNumberAndUrl getCurrentVersionOfSavedFirmwareInBackend();

    void saveCurrentVersionOfFirmwareInBackend(FirmwareNumberAndUrl firmwareInfo);

    AcceptBackendService.Response<AcceptFirmwareVersion, Void> fetchFirmwareVersionInfo();
}
