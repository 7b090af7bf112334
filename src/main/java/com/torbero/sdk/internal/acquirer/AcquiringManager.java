/*
 * Routes card payments between a remote payment API and card-reader acquirers. The static
 * getManager picks and caches one manager per kind: a shared test manager backed by the synthetic
 * Accept SDK, a manager for readers matched to an Acquirer.Type.WIRECARD acquirer, or a
 * TorbeRoAcquiringManager for any other reader. Each public charge, refund or capture first
 * creates or updates the payment entity through ACPrivateAPI. A charge then always connects to the
 * reader and calls a subclass hook; refunds and captures do so only while the returned payment is
 * PROCESSING. Subclasses report back through reportTransactionProgress, onTransactionSucceeded and
 * onTransactionFailed, which refresh the payment, notify the delegate and end the session, while
 * the last event is kept so a delegate attached later still receives it.
 */
package com.torbero.sdk.internal.acquirer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.torbero.sdk.ACBuildConfig;
import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.CardReaderDevice;
import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.acquirer.accept.AcceptSDKSurface;
import com.torbero.sdk.internal.acquirer.accept.OfficialAcceptSDK;
import com.torbero.sdk.internal.acquirer.accept.SyntheticAcceptSDK;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.model.Acquirer;
import com.torbero.sdk.internal.model.Currency;
import com.torbero.sdk.internal.model.Geo;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.PaymentType;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.Transaction;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.Utils;
import com.android.volleyex.Request;

import de.wirecard.accept.sdk.AcceptSDK;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import static com.torbero.sdk.TransactionError.Error.NETWORK_ERROR;
import static com.torbero.sdk.TransactionError.Error.PAYMENT_GATEWAY_ERROR;
import static com.torbero.sdk.TransactionError.Error.TRANSACTION_CANCELLED;
import static com.torbero.sdk.TransactionError.Error.TRANSACTION_DECLINED;
import static com.torbero.sdk.TransactionError.Error.TRANSACTION_VOID;
import static com.torbero.sdk.internal.model.Sale.TransactionStatus.CANCELLED;
import static com.torbero.sdk.internal.model.Sale.TransactionStatus.DECLINED;
import static com.torbero.sdk.internal.model.Sale.TransactionStatus.PROCESSING;
import static com.torbero.sdk.internal.model.Sale.TransactionStatus.VOIDED;

/**
 *
 * Communicates with payment acquirers and payment gateways.
 * 
 */
public abstract class AcquiringManager {

	/**
	 * Written into every session's application log by beginChargeSession.
	 */
	public static final String sdkVersion = "1.1.7";

	private ACPrivateAPI api;
	private Context context;
	/**
	 * Prefix that out() puts before each entry; it is not assigned here.
	 */
	protected String logTag;
	private User user;
	/**
	 * Reset to null at the start of each charge, refund or capture, set from the API reply, and
	 * replaced again by refreshACPayment; onTransactionSucceeded needs it non-null.
	 */
	protected Payment currentPayment; // The payment currently being processed.
	/**
	 * True between a successful beginChargeSession and endChargeSession; a second
	 * beginChargeSession while it is true is refused.
	 */
	private boolean isInChargeSession = false;
	/**
	 * Passed to the log dump and cleared by endChargeSession; only setOrderId assigns it.
	 */
	private String orderId;
	/**
	 * Set by beginChargeSession and passed to every delegate callback; it is null before a session
	 * begins and after endChargeSession.
	 */
	private String transactionId;
	/**
	 * While true, onTransactionFailed ignores reports; cancelTransaction sets it and
	 * endChargeSession clears it.
	 */
	private boolean userDidCancelChargeSession;
	/**
	 * Non-null while a create, refund or capture API call is outstanding; ApiOperationListener
	 * reads null as cancelled, so cancelTransaction clears it and each listener clears it when it
	 * handles the reply.
	 */
	private Request acPaymentCreationRequest;
	/**
	 * Created per session by beginChargeSession and nulled once dumped, so log entries made
	 * outside a session are dropped.
	 */
	private LogCollector logCollector;
	private Handler mainHandler;
	private Acquirer acquirer;
	/**
	 * Receives progress and outcome callbacks; when null, outcomes are only logged.
	 */
	private AcquiringManagerDelegate delegate;
	/**
	 * Last reported event, kept so setDelegate can replay it; each report replaces the whole
	 * object rather than updating its fields.
	 */
	private AcquiringManagerDelegateState delegateState;

	/**
	 * Handed to managers when they are created, and pushed to existing ones by setDelegates.
	 */
	private static AcquiringManagerDelegate modelDelegate;
	/**
	 * Process-wide cached managers, built lazily by getManager and released by destroyManagers.
	 */
	private static WirecardAcquiringManager acquiringManagerWC;
	private static WirecardAcquiringManager acquiringTestManagerWC;
	private static TorbeRoAcquiringManager acquiringManagerAC;

	public AcquiringManager(Context mCtx, ACPrivateAPI mAPI, User mUser) {
		// Keeping the application context rather than the caller's avoids tying the manager's
		// lifetime to a short-lived component.
		this.context = mCtx.getApplicationContext();
		this.api = mAPI;
		this.user = mUser;
		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread that has one.
		this.mainHandler = new Handler();
	}

	/**
	 * Returns a cached manager or null; the merchant is only consulted on the reader path, and a
	 * cached manager keeps the merchant and acquirer from its first creation and ignores later
	 * ones.
	 */
	public static AcquiringManager getManager(Context context,
											  Merchant merchantWithPOSDetails, CardReaderDevice acceptDevice,
											  ACPrivateAPI api, User user, boolean forceTorbeRoTesting) {

		// The first test matches emulator builds by their fingerprint and product; either that or
		// forceTorbeRoTesting routes to a shared test manager backed by the synthetic Accept
		// SDK, whatever reader or merchant was passed.
		if (Build.FINGERPRINT.startsWith("generic") && Build.PRODUCT.contains("sdk") || forceTorbeRoTesting) {
			// Built once with empty credentials and the synthetic SDK, then reused until
			// destroyManagers.
			if (acquiringTestManagerWC == null) {
				// If emulator create acceptDevice and use it with the testing
				// acceptDevice
				Acquirer acquirerInfo = new Acquirer();
				acquirerInfo.setAcquirerType("WIRECARD");

				acquirerInfo.setUsername("");
				acquirerInfo.setPassword("");
				acquirerInfo.setApiPath("");

				// Use Synthetic Accept SDK to facilitate testing on emulator
				AcceptSDKSurface acceptSDK = new SyntheticAcceptSDK();

				// Make it to use the same credentials as TorbeRoWallet credentials
				acceptSDK.init(context.getApplicationContext(),
						ACBuildConfig.CLIENT_ID,
						ACBuildConfig.CLIENT_SECRET,
						acquirerInfo.getApiPath(),
						AcceptSDK.GratuityType.NONE);

				// false is passed for shouldDisconnectFromTerminalAddress here, while the
				// reader-matched manager below gets true.
				acquiringTestManagerWC = createWCAcquiringManager(context, api,
						user, acceptSDK, acquirerInfo, false);
			}
			return acquiringTestManagerWC;
		}

		// No acceptDevice
		if (acceptDevice == null){
			// Outside test mode a reader is required, so callers must handle a null manager.
			return null;
		}

		// Lower-casing with Locale.US keeps the match independent of the device locale, for
		// example the Turkish dotless i.
		String deviceNameLc = acceptDevice
				.getName().toLowerCase(Locale.US);

		// A reader counts as Wirecard when its lower-cased name contains any terminal name
		// component of a merchant acquirer of that type; every other named reader falls through to
		// the TorbeRo manager.
		if (hasDeviceFromAcquirerOfType(Acquirer.Type.WIRECARD,
				deviceNameLc, merchantWithPOSDetails)) {
			// Device from Wirecard
			if (acquiringManagerWC == null) {
				// Without a Bluetooth adapter no manager is built and null is returned; because
				// nothing is cached, the check repeats on every later call.
				if(BluetoothAdapter.getDefaultAdapter() == null)
					return null;
				// The acquirer details of the merchant passed on this first call stay with the
				// cached manager.
				Acquirer acquirerInfo = merchantWithPOSDetails
						.acquirerForType(Acquirer.Type.WIRECARD);

				AcceptSDKSurface acceptSDK = new OfficialAcceptSDK();

				// Make it to use the same credentials as TorbeRoWallet credentials
				acceptSDK.init(context.getApplicationContext(),
						ACBuildConfig.CLIENT_ID,
						ACBuildConfig.CLIENT_SECRET,
						acquirerInfo.getApiPath(),
						AcceptSDK.GratuityType.NONE);

				acquiringManagerWC = createWCAcquiringManager(context, api,
						user, acceptSDK, acquirerInfo, true);
			}

			return acquiringManagerWC;
		}

		// Device from TorbeRo
		Acquirer acquirerInfo = merchantWithPOSDetails
				.acquirerForType(Acquirer.Type.TORBERO);
		// Any reader not matched to a WIRECARD acquirer ends here; createACAcquiringManager
		// returns the cached instance after its first call.
		return createACAcquiringManager(context, api, user,
				merchantWithPOSDetails, acquirerInfo);
	}

	/**
	 * Stores the delegate for managers built later and hands it to each existing one, which then
	 * replays its last state through setDelegate.
	 */
	public static void setDelegates(AcquiringManagerDelegate delegate) {
		modelDelegate = delegate;
		if(acquiringManagerAC != null)
			acquiringManagerAC.setDelegate(modelDelegate);
		if(acquiringManagerWC != null)
			acquiringManagerWC.setDelegate(modelDelegate);
		if(acquiringTestManagerWC != null)
			acquiringTestManagerWC.setDelegate(modelDelegate);
	}

	/**
	 * Creates the manager only on the first call; later calls return it unchanged, even for a
	 * different merchant or acquirer.
	 */
	private static TorbeRoAcquiringManager createACAcquiringManager(Context context, ACPrivateAPI api,
																	 User user, Merchant merchantWithPOSDetails, Acquirer acquirerInfo) {
		if (acquiringManagerAC == null) {
			acquiringManagerAC = new TorbeRoAcquiringManager(context, api, user,
					merchantWithPOSDetails);
			acquiringManagerAC.setDelegate(modelDelegate);
			acquiringManagerAC.setAcquirer(acquirerInfo);
		}

		return acquiringManagerAC;
	}

	/**
	 * Always builds a new instance; caching is left to the static fields assigned in getManager.
	 */
	private static WirecardAcquiringManager createWCAcquiringManager(Context context, ACPrivateAPI api,
															  User user, AcceptSDKSurface acceptSDK, Acquirer acquirerInfo, boolean shouldDisconnectFromTerminalAddress) {
		WirecardAcquiringManager acquiringManager = new WirecardAcquiringManager(context, api, user,
				acceptSDK, shouldDisconnectFromTerminalAddress);
		acquiringManager.setAcquirer(acquirerInfo);
		acquiringManager.setDelegate(modelDelegate);
		return acquiringManager;
	}

	/**
	 * With a given acceptDevice name decides if it is using a Wirecard acceptDevice for the
	 * merchant/retailer.
	 */
	private static boolean hasDeviceFromAcquirerOfType(Acquirer.Type type, String deviceNameLc,
															   Merchant merchant) {
		// Both the term and the acquirer type must match, so a term from another acquirer type is
		// skipped. Example: reader name "pay-pad 7" with a WIRECARD term "pad" gives true, but a
		// term "Pad" never matches because terms are not lower-cased.
		for (Acquirer tmpAcquirerInfo : merchant.getAcquirers()) {

			for (String term : tmpAcquirerInfo.getTerminalNameComponents()) {
				if (deviceNameLc.contains(term)
						&& tmpAcquirerInfo.isAcquirerType(type)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Invalidate all payment acquirers.
	 */
	public static void destroyManagers() {
		Logger.i(Logger.TAG_PAYMENT, "Destroying all acquirers.");
		// Each manager is destroyed before its field is nulled, so the next getManager call builds
		// fresh ones.
		if (acquiringManagerWC != null)
			acquiringManagerWC.destroy();
		acquiringManagerWC = null;

		if (acquiringTestManagerWC != null)
			acquiringTestManagerWC.destroy();
		acquiringTestManagerWC = null;

		if (acquiringManagerAC != null)
			acquiringManagerAC.destroy();
		acquiringManagerAC = null;

	}

	protected Acquirer getAcquirer() {
		return acquirer;
	}
	
	protected void setAcquirer(Acquirer acquiringBank) {
		this.acquirer = acquiringBank;
	}
	
	// ************************************************************************************************
	// Public interface
	// ************************************************************************************************

	public class AcquiringManagerDelegateState {
		public boolean onTransactionSucceeded = false;
		public boolean onTransactionFailed = false;
		/**
		 * Boxed so that null means no signature request, which differs from a request that passed
		 * false.
		 */
		public Boolean requestSignatureVerification = null;
		public TransactionProgressStep progressStep = null;
		public TransactionError error = null;
	}

	/**
	 * Fields are package-private and read directly by this class; each setter overwrites
	 * transactionType, so the last one called decides the operation.
	 */
	public static class TransactionParams {
		Currency currency;
		BigDecimal amount;
		int installmentsCount;
		Sale.TransactionType transactionType;
		CardReaderDevice cardReaderDevice;
		String callbackUrl;

		String refundReason;
		ProcessingMethod preferredMethod;
		String paymentId;

		String registerId;
		String partnerId;
		String externalId;
		String notes;
		Geo location;
		PaymentType paymentType;

		CardEntryMode cardEntryMode;
		ACPrivateAPI api;

		public TransactionParams(CardReaderDevice selectedReaderDevice, ACPrivateAPI api) {
			this.cardReaderDevice = selectedReaderDevice;
			// installmentsCount starts at 0, and only setChargeAmount changes it.
			this.installmentsCount = 0;
			this.api = api;
		}
		
		public void setChargeAmount(BigDecimal amount, Currency currency, String callbackUrl, int installmentsCount,
									CardEntryMode cardEntryMode) {
			this.transactionType = Sale.TransactionType.PURCHASE;
			this.amount = amount;
			this.currency = currency;
			this.callbackUrl = callbackUrl;
			this.installmentsCount = installmentsCount;
			this.cardEntryMode = cardEntryMode;
		}

		/*
		 * To create a pre-authorized payment
		 */
		public void setAuthorizeAmount(BigDecimal amount, Currency currency, String callbackUrl,
									   CardEntryMode cardEntryMode) {
			// Leaves installmentsCount untouched, so it keeps whatever value it already had.
			this.transactionType = Sale.TransactionType.AUTHORIZATION;
			this.amount = amount;
			this.currency =	currency;
			this.callbackUrl = callbackUrl;
			this.cardEntryMode = cardEntryMode;
		}

		public void setRefundAmount(String originalTransactionId, BigDecimal amount, Currency currency, String callbackUrl,
									String refundReason, ProcessingMethod preferredMethod) {
			this.transactionType = Sale.TransactionType.REFUND;
			// paymentId holds the original transaction; refundPaymentAmount compares it with the
			// returned payment's id.
			this.paymentId = originalTransactionId;
			this.amount = amount;
			this.currency = currency;
			this.callbackUrl = callbackUrl;
			this.refundReason = refundReason;
			this.preferredMethod = preferredMethod;
		}

		/*
		 * On Processing payments only (Preauthorized).
		 */
		public void setCaptureAmount(String originalTransactionId, BigDecimal amount, Currency currency,  String callbackUrl,
									 ProcessingMethod preferredMethod) {
			this.transactionType = Sale.TransactionType.CAPTURE;
			this.paymentId = originalTransactionId;
			this.amount = amount;
			this.currency = currency;
			this.callbackUrl = callbackUrl;
			this.preferredMethod = preferredMethod;
		}

		/**
		 * createACPayment reads paymentType.getId() unconditionally, so a charge needs this called
		 * with a non-null paymentType.
		 */
		public void setAdditionalData(String registerId, String partnerId, String externalId, String notes, Geo location,
									  PaymentType paymentType) {
			this.registerId = registerId;
			this.partnerId = partnerId;
			this.externalId = externalId;
			this.notes = notes;
			this.location = location;
			this.paymentType = paymentType;
		}
	}

	/**
	 * Setting the cancel flag before endChargeSession means any onTransactionFailed raised while
	 * cleanup runs is ignored; endChargeSession then clears the flag again.
	 */
	public void cancelTransaction() {
		addApplicationLogEntry("cancel payment");
		setUserDidCancelChargeSession(true);

		// Cancel the remote request to create the payment entity
		// Note that even if this is NULL it is still possible that we will get
		// a callback later for the Remote API call to create the Payment Entity.
		if (acPaymentCreationRequest != null) {
			// Nulling the field is what marks the cancellation: a later API reply sees null and
			// reports TRANSACTION_CANCELLED instead of continuing.
			acPaymentCreationRequest = null; // clear current request!
		}
		endChargeSession();
	}

	/**
	 * Requires amount and paymentType to be set, since createACPayment dereferences both. On
	 * success the reader is connected before doChargePaymentAmount; a failure is reported by
	 * ApiOperationListener, so onApiCallFailed here only disconnects.
	 */
	public final void chargePaymentAmount(final TransactionParams transactionParams) {
		dumpDeviceAndNetworkInformation();
		// Clearing the state keeps setDelegate from replaying an outcome left over from the
		// previous transaction.
		delegateState = null;
		currentPayment = null;
		this.acPaymentCreationRequest = null; // Anything from other requests is no longer valid

		// STARTING stays the replayable state until the next report.
		reportTransactionProgress(TransactionProgressStep.STARTING);

		createACPayment(transactionParams,  new ApiCallsCallback() {
			@Override
			public void onApiCallStarting() {} // Nothing to do here.

			@Override
			public void onApiCallSucceeded(Payment connectedPayment) {
				out("Connecting to reader: " + (transactionParams.cardReaderDevice != null ? transactionParams.cardReaderDevice.getName() : "<simulator>"));
				connectToReader(transactionParams.cardReaderDevice);
				doChargePaymentAmount(connectedPayment, transactionParams);
			}

			@Override
			public void onApiCallFailed() {
				disconnectFromReader();
			}
		});
	}

	/**
	 * A null amount is allowed here; it is filled from the returned payment only when a
	 * card-present refund is needed.
	 */
	public final void refundPaymentAmount(final TransactionParams transactionParams) {
		dumpDeviceAndNetworkInformation();
		delegateState = null;
		currentPayment = null;
		this.acPaymentCreationRequest = null; // Anything from other requests is no longer valid

		reportTransactionProgress(TransactionProgressStep.STARTING);

		createACRefund(transactionParams, new ApiCallsCallback() {
			@Override
			public void onApiCallStarting() { // Nothing to do here.
			}

			@Override
			public void onApiCallSucceeded(Payment connectedPayment) {
				currentPayment = connectedPayment;
				// Succeeds at once when the reply is approved, or when it is VOIDED and carries
				// the original payment's id. Example: original id "p1" and reply "p1" VOIDED give
				// success, while reply "r9" VOIDED gives TRANSACTION_VOID.
				if (!connectedPayment.isApproved() && !(connectedPayment.getTransactionStatus() == VOIDED
						&& connectedPayment.getId().equals(transactionParams.paymentId)) ) {
					Sale.TransactionStatus status = connectedPayment
							.getTransactionStatus();
					// Only a PROCESSING reply goes to the reader; every other status that is not a
					// success becomes a failure.
					if (status == PROCESSING) {
						out("Connecting to reader: " + (transactionParams.cardReaderDevice != null ? transactionParams.cardReaderDevice.getName() : "<simulator>"));
						connectToReader(transactionParams.cardReaderDevice);
						// Links the new payment to the one being refunded before the subclass hook
						// runs.
						connectedPayment.setOriginalPaymentId(transactionParams.paymentId);
						if(transactionParams.amount == null) {
							// abs() drops the sign, so a reply amount of -12.50 is refunded as
							// 12.50.
							transactionParams.amount = connectedPayment.getDecimalAmount().abs();
						}
						doCardPresentRefund(connectedPayment, transactionParams);
					} else {
						TransactionError error;
						if (status == DECLINED) {
							error = new TransactionError(
									TRANSACTION_DECLINED,
									"Transaction declined during card not present refund.");
						} else if (status == VOIDED) {
							error = new TransactionError(TRANSACTION_VOID,
									"Transaction voided during card not present refund.");
						} else if (status == CANCELLED) {
							error = new TransactionError(
									TRANSACTION_CANCELLED,
									"Transaction was canceled during card not present refund.");
						} else {
							// Unlisted statuses are reported as declined, with the status added to
							// the message.
							error = new TransactionError(
									TRANSACTION_DECLINED,
									"Transaction failed, resulted with:" + status);
						}
						onTransactionFailed(error);
					}
				} else {
					onTransactionSucceeded();
				}
			}

			// ApiOperationListener.onFailure already reports the failure, so nothing more is done
			// here.
			@Override
			public void onApiCallFailed() {} // Nothing to do here.
		});
	}

	/**
	 * Follows the refund flow, except that approval alone counts as success and the amount is
	 * never filled in.
	 */
	public final void capturePaymentAmount(final TransactionParams transactionParams) {
		dumpDeviceAndNetworkInformation();
		delegateState = null;
		currentPayment = null;
		this.acPaymentCreationRequest = null; // Anything from other requests is no longer valid

		reportTransactionProgress(TransactionProgressStep.STARTING);

		createACCapture(transactionParams, new ApiCallsCallback() {
			@Override
			public void onApiCallStarting() { } // Nothing to do here.

			@Override
			public void onApiCallSucceeded(Payment transactionPayment) {
				currentPayment = transactionPayment;
				if (transactionPayment.isApproved()) {
					onTransactionSucceeded();
				} else {
					Sale.TransactionStatus status = transactionPayment
							.getTransactionStatus();
					// A PROCESSING reply needs the card present; other statuses map to errors as
					// in refundPaymentAmount.
					if (status == PROCESSING) {
						out("Connecting to reader: " + (transactionParams.cardReaderDevice != null ? transactionParams.cardReaderDevice.getName() : "<simulator>"));
						connectToReader(transactionParams.cardReaderDevice);
						transactionPayment.setOriginalPaymentId(transactionParams.paymentId);
						doCardPresentCapture(transactionPayment, transactionParams);
					} else {
						TransactionError error;
						if (status == DECLINED) {
							error = new TransactionError(
									TRANSACTION_DECLINED,
									"Transaction declined during card not present refund.");
						} else if (status == VOIDED) {
							error = new TransactionError(TRANSACTION_VOID,
									"Transaction voided during card not present refund.");
						} else if (status == CANCELLED) {
							error = new TransactionError(
									TRANSACTION_CANCELLED,
									"Transaction was canceled during card not present refund.");
						} else {
							error = new TransactionError(
									TRANSACTION_DECLINED,
									"Transaction failed, resulted with:" + status);
						}
						onTransactionFailed(error);
					}
				}
			}

			@Override
			public void onApiCallFailed() {} // Nothing to do here.
		});
	}

	// ************************************************************************************************
	// Public methods to expose internal functionality to acquiring managers
	// ************************************************************************************************

	public void destroy() {
		// After this, getContext and getMainHandler return null; destroyManagers calls it for each
		// cached manager.
		context = null;
		mainHandler = null;
	}

	/**
	 * Replaces any earlier state, so a delegate attached later sees only the latest step;
	 * transactionId is null when no session has begun.
	 */
	protected final void reportTransactionProgress(TransactionProgressStep pProgressStep) {
		AcquiringManagerDelegateState newState = new AcquiringManagerDelegateState();
		newState.progressStep = pProgressStep;
		delegateState = newState;

		if (delegate == null) {
			addApplicationLogEntry("AcquiringManager has no delegate and cannot report charge progress: " + pProgressStep);
		} else {
			delegate.onTransactionProgress(transactionId, pProgressStep);
		}
	}

	/**
	 * Requires currentPayment to be non-null, since its id is used for the refresh.
	 */
	protected void onTransactionSucceeded() {
		out("onTransactionSucceededWithAcquirer");

		// Cancel any pending reader activity.
		cleanup();

		// State is recorded before the asynchronous refresh, so a delegate attached in the
		// meantime learns of the success through setDelegate.
		AcquiringManagerDelegateState newState = new AcquiringManagerDelegateState();
		newState.onTransactionSucceeded = true;
		delegateState = newState;

		// The delegate is told only after the refresh finishes, whether or not it worked, so
		// getCurrentPayment returns the refreshed payment when the fetch succeeded.
		refreshACPayment(currentPayment.getId(), new RefreshACPaymentCallback() {
			@Override
			public void callback() {
				if (delegate == null) {
					addApplicationLogEntry("AcquiringManager has no delegate cannot report charge succeeded.");
					// Without a delegate the log is dumped but the session stays open; setDelegate
					// later replays the success and ends the session.
					endChargeDumpLogOnly();
				} else {
					delegate.onTransactionSucceeded(transactionId);
					endChargeSession();
				}
			}
		});
	}

	protected void onTransactionFailed(final TransactionError error) {

		// Returns before cleanup or any state change, so no delegate ever hears this failure.
		if (isUserDidCancelChargeSession()) {
			out("Ignore charge failed due to user cancelled charge session.");
			return;
		}

		// Cancel any pending reader activity.
		cleanup();

		AcquiringManagerDelegateState newState = new AcquiringManagerDelegateState();
		newState.onTransactionFailed = true;
		newState.error = error;
		delegateState = newState;

		// With no payment there is nothing to refresh, so the delegate is told at once.
		if (this.currentPayment != null) {
			refreshACPayment(currentPayment.getId(), new RefreshACPaymentCallback() {
				@Override
				public void callback() {
					// Logs the response code from the refreshed payment, or from the old one if
					// the refresh failed.
					dumpPaymentData(AcquiringManager.this.currentPayment);
					if (delegate == null) {
						addApplicationLogEntry("AcquiringManager has no delegate and cannot report charge failed: " + error);
						endChargeDumpLogOnly();
					} else {
						delegate.onTransactionFailed(transactionId, error);
						endChargeSession();
					}

				}
			});

		} else {
			if (delegate == null) {
				addApplicationLogEntry("AcquiringManager has no delegate and cannot report charge failed: " + error);
				endChargeDumpLogOnly();
			} else {
				delegate.onTransactionFailed(transactionId, error);
				endChargeSession();
			}
		}
	}

	/**
	 * Hooks for subclasses: the base code calls connectToReader just before doChargePaymentAmount,
	 * doCardPresentRefund or doCardPresentCapture, and calls cleanup from outcome handlers and
	 * endChargeSession.
	 */
	protected abstract void connectToReader(CardReaderDevice cardReaderDevice);

	protected abstract void disconnectFromReader();

	protected abstract void doChargePaymentAmount(Payment connectedPayment, TransactionParams transactionParams);

	protected abstract void cleanup();
	
	protected abstract void doCardPresentRefund(Payment connectedPayment, TransactionParams transactionParams);

	protected abstract void doCardPresentCapture(Payment connectedPayment, TransactionParams transactionParams);

	/**
	 * Records the request so a delegate attached later still gets it, then forwards
	 * isEmailDisplayed.
	 */
	public void requestSignatureVerification(boolean isEmailDisplayed) {
		AcquiringManagerDelegateState newState = new AcquiringManagerDelegateState();
		newState.requestSignatureVerification = isEmailDisplayed;
		delegateState = newState;

		if (delegate == null) {
			addApplicationLogEntry("AcquiringManager has no delegate and cannot request signature verification.");
		} else {
			delegate.onSignatureVerificationRequired(transactionId, isEmailDisplayed);
		}
	}

	public abstract void onCustomerSignatureCollected(byte[] encodedSignature);

	/**
	 * Not recorded in delegateState, so when no delegate is attached the request is dropped and
	 * never replayed.
	 */
	protected void requestCustomerSignature() {
		if (delegate != null) {
			delegate.onCustomerSignatureRequired(transactionId);
		}
	}

	public void onCustomerSignatureFailedToCollect() {
		// Reports PROCESSING before the subclass hook, which replaces any pending signature state.
		reportTransactionProgress(TransactionProgressStep.PROCESSING);
		doOnCustomerSignatureFailedToCollect();
	}

	protected abstract void doOnCustomerSignatureFailedToCollect();

	/**
	 * Attaching a delegate replays the stored event; for a success or failure this also ends the
	 * charge session, which stays open while no delegate is present.
	 */
	public void setDelegate(AcquiringManagerDelegate delegate) {
		this.delegate = delegate;
		Logger.d("AcquiringManager.setDelegate " + (this.delegate == null ? "null" : "not null"));

		// Replay the last recorded state to the newly attached delegate.
		if (this.delegate != null && delegateState != null) {
			if (delegateState.onTransactionSucceeded) {
				this.delegate.onTransactionSucceeded(transactionId);
				endChargeSession();
			} else if (delegateState.onTransactionFailed) {
				if (delegateState.progressStep != null) {
					this.delegate.onTransactionProgress(transactionId, delegateState.progressStep);
				}
				this.delegate.onTransactionFailed(transactionId, delegateState.error);
				endChargeSession();
			} else if (delegateState.requestSignatureVerification != null) {
				this.delegate.onSignatureVerificationRequired(transactionId, delegateState.requestSignatureVerification);
			} else {
				// Reached for states recorded by reportTransactionProgress.
				delegate.onTransactionProgress(transactionId, delegateState.progressStep);
			}
			Logger.d("AcquiringManager.setDelegate delivered delegate state");
		}
	}

	public abstract boolean verifySignatureOnTerminal();

	public Context getContext() {
		return context;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * Returns false and keeps the existing transactionId when a session is already open; otherwise
	 * it starts a fresh LogCollector so entries from earlier sessions are not mixed in.
	 */
	public boolean beginChargeSession(String transactionIdentifier) {
		boolean wasNotAlreadyInSession = true;
		if (isInChargeSession()) {
			wasNotAlreadyInSession = false;
			addApplicationLogEntry("Already in a charge session.");
		} else {
			this.transactionId = transactionIdentifier;
			this.isInChargeSession = true;
			logCollector = new LogCollector(user.getID(), api);
			addApplicationLogEntry("Begin charge session.");
			addApplicationLogEntry("SDK version: " + AcquiringManager.sdkVersion);
		}
		return wasNotAlreadyInSession;
	}

	/**
	 * Dumps the log first, while orderId is still set, then clears the per-session fields;
	 * currentPayment is kept.
	 */
	public void endChargeSession() {
		endChargeDumpLogOnly();
		cleanup();
		this.isInChargeSession = false;
		setUserDidCancelChargeSession(false);
		orderId = null;
		transactionId = null;
	}

	/**
	 * Nulling logCollector after the dump makes a second call do nothing, so an endChargeSession
	 * that follows an outcome reported without a delegate does not dump twice.
	 */
	private void endChargeDumpLogOnly() {
		if (logCollector != null) {
			addApplicationLogEntry("End charge session - dump log.");
			String paymentId = null;
			if (currentPayment != null) paymentId = currentPayment.getId();
			logCollector.collectLogs(context,
					paymentId,
					orderId,
					getTerminalLog(),
					"card",
					user
				);
			logCollector = null;
		}
	}

	public boolean isInChargeSession() {
		return isInChargeSession;
	}

	/**
	 * Local console/Log output.
	 * 
	 * @param logData
	 */
	public void out(String logData) {
		// String.format writes a null logTag as the text null.
		String logEntry = String.format("%s%s", logTag, logData);
		Logger.d(Logger.TAG_PAYMENT, logEntry);
		addApplicationLogEntry(logEntry);
	}

	/**
	 * Append to the Application Log that will later be send to TorbeRo for
	 * troubleshooting and feedback. The Application Log is maintained for a
	 * single SDK Charge Process.
	 * 
	 * @param logData
	 */
	public void addApplicationLogEntry(String logData) {
		// Outside a session logCollector is null and the entry is dropped, although out() still
		// writes it to Logger.
		if (logCollector != null) {
			logCollector.addEntry(logData);
		}
	}

	/**
	 * Default text sent with the log dump; subclasses can override it to supply a reader log.
	 */
	protected String getTerminalLog() {
		return "Terminal log unavailable.";
	}

	public boolean isUserDidCancelChargeSession() {
		return userDidCancelChargeSession;
	}

	public void setUserDidCancelChargeSession(
			boolean userDidCancelChargeSession) {
		this.userDidCancelChargeSession = userDidCancelChargeSession;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public Payment getCurrentPayment() {
		return currentPayment;
	}

	private void createACPayment(TransactionParams transactionParams, ApiCallsCallback callback) {

		out("partner id: "
				+ (transactionParams.partnerId != null ? transactionParams.partnerId : "-"));
		out("external id: "
				+ (transactionParams.externalId != null ? transactionParams.externalId : "-"));
		out("notes: "
				+ (transactionParams.notes != null ? transactionParams.notes : "-"));

		Payment paymentEntity = new Payment();
		// amount and paymentType must be non-null here; the amount is sent as its BigDecimal
		// string, so 10.50 stays "10.50".
		paymentEntity.setAmount(transactionParams.amount.toString());
		paymentEntity.setPaymentTypeId(transactionParams.paymentType.getId());
		paymentEntity.setRegisterId(transactionParams.registerId);
		paymentEntity.setPartnerId(transactionParams.partnerId);
		paymentEntity.setPaymentCallbackUrl(transactionParams.callbackUrl);
		paymentEntity.setExternalId(transactionParams.externalId);
		paymentEntity.setNotes(transactionParams.notes);
		paymentEntity.setGeo(transactionParams.location);
		paymentEntity.setTransactionType(transactionParams.transactionType);

		callback.onApiCallStarting();
		out("creating AC payment... ");
		// Stored so that ApiOperationListener can tell a live reply from one that arrives after
		// cancelTransaction.
		this.acPaymentCreationRequest = api.createPayment(paymentEntity,
				new ApiOperationListener(callback, transactionParams.transactionType.toString()));
	}

	private void createACRefund(TransactionParams transactionParams, ApiCallsCallback callback) {
		callback.onApiCallStarting();
		out("creating AC refund payment...");
		// No local payment entity is built here; the original id, amount, method and reason go
		// straight to the API.
		this.acPaymentCreationRequest = api.refundPayment(transactionParams.paymentId, transactionParams.amount, transactionParams.preferredMethod, transactionParams.refundReason,
				new ApiOperationListener(callback, transactionParams.transactionType.toString()));
	}

	private void createACCapture(TransactionParams transactionParams, ApiCallsCallback callback) {
		callback.onApiCallStarting();
		out("creating AC capture payment...");
		this.acPaymentCreationRequest = api.capturePayment(transactionParams.paymentId, transactionParams.amount, transactionParams.preferredMethod,
				new ApiOperationListener(callback, transactionParams.transactionType.toString()));
	}

	/**
	 * Replaces currentPayment on success; on failure it is left as is and the callback still runs,
	 * so reporting the outcome never stops at a failed fetch.
	 */
	private void refreshACPayment(String paymentId, final RefreshACPaymentCallback callback) {
		api.fetchPayment(paymentId, new ApiResponseListener<Payment>() {

			@Override
			public void onSuccess(Payment paymentEntity) {
				currentPayment = paymentEntity;
				callback.callback();
			}

			@Override
			public void onFailure(APIError error) {
				out("AM failed to refresh payment.");
				// Proceed even though the refresh failed.
				callback.callback();
			}
		});
	}

	/**
	 * Runs at the start of each operation; the lines go to Logger and, inside a session, to the
	 * log collector.
	 */
	private void dumpDeviceAndNetworkInformation() {
		out("Device build version code " + Build.VERSION.SDK_INT);
		out("Device fingerprint " + Build.FINGERPRINT);
		out("Device manu:" + Build.MANUFACTURER + " model:" + Build.MODEL + " device:" + Build.DEVICE +
			" product:" + Build.PRODUCT + " hw:" + Build.HARDWARE);
		out(Utils.dumpCurrentNetworkInfo(getContext()));
	}

	private void dumpPaymentData(Payment paymentEntity) {
		if (paymentEntity != null) {
			List<Transaction> transactions = paymentEntity.getTransactions();
			// Only the first transaction's response code is logged.
			if (transactions != null && transactions.size() > 0) {
				String responseCode = transactions.get(0).getResponseCode();
				out("Response code: " + responseCode + " (" + getReason(responseCode) + ")");
			}
		}
	}

	/**
	 * Compares exact strings, so "1" does not match "01"; null and unlisted codes return "-".
	 */
	private String getReason(String responseCode) {

		if (responseCode != null) {
			if (responseCode.equals("01")) {
				return "Refer to card issuer";
			} else if (responseCode.equals("36")) {
				return "Restricted Card";
			} else if (responseCode.equals("41")) {
				return "Lost Card";
			} else if (responseCode.equals("43")) {
				return "Stolen Card, pick-up";
			} else if (responseCode.equals("51")) {
				return "Insufficient funds";
			} else if (responseCode.equals("54")) {
				return "Expired Card";
			} else if (responseCode.equals("55")) {
				return "Incorrect PIN";
			} else if (responseCode.equals("56")) {
				return "No Card record";
			} else if (responseCode.equals("57")) {
				return "Transaction not permitted";
			} else if (responseCode.equals("61")) {
				return "Exceeds withdrawal";
			} else if (responseCode.equals("62")) {
				return "Restricted Card";
			} else if (responseCode.equals("65")) {
				return "Exceeds withdrawal frequency limit";
			} else if (responseCode.equals("75")) {
				return "Allowable number of PIN tries exceeded";
			} else if (responseCode.equals("91")) {
				return "Issuer or switch is inoperative";
			} else if (responseCode.equals("92")) {
				return "Financial institution or intermediate network facility cannot be found for routing";
			} else if (responseCode.equals("96") ||
					responseCode.equals("2000") ||
					responseCode.equals("2001") ||
					responseCode.equals("2002") ||
					responseCode.equals("2003") ||
					responseCode.equals("2004")) {
				return "System Malfunction";
			} else if (responseCode.equals("0500")) {
				return "Card Declined";
			} else if (responseCode.equals("1700")) {
				return "Cancellation";
			} else if (responseCode.equals("3000")) {
				return "Invalid Card";
			} else if (responseCode.equals("3300")) {
				return "Expired Card";
			} else if (responseCode.equals("5500")) {
				return "Incorrect PIN";
			} else if (responseCode.equals("2005")) {
				return "Authentication Failed";
			}
		}

		return "-";
	}

	/**
	 * onApiCallStarting runs before the request, and for each reply ApiOperationListener calls
	 * exactly one of the other two methods.
	 */
	public interface ApiCallsCallback {
		public void onApiCallStarting();

		public void onApiCallSucceeded(Payment transactionPayment);

		public void onApiCallFailed();
	}

	private interface RefreshACPaymentCallback {
		void callback();
	}

	/**
	 * Bridges API replies to ApiCallsCallback; name is the transaction type and appears only in
	 * log lines.
	 */
	private class ApiOperationListener implements ApiResponseListener<Payment> {

		private ApiCallsCallback callback;
		private String name;

		ApiOperationListener(ApiCallsCallback callback, String logName) {
			this.callback = callback;
			this.name = logName;
		}

		@Override
		public void onSuccess(Payment transactionPayment) {
			out("AC (" + name + ") payment created successfully: " + transactionPayment.getId());
			// A null field means cancelTransaction ran while the call was in flight, so the new
			// payment is not used.
			if (acPaymentCreationRequest == null) {
				// The operation was cancelled during charge.
				out("However, the transaction was cancelled.");
				callback.onApiCallFailed();
				onTransactionFailed(new TransactionError(TRANSACTION_CANCELLED, "Transaction cancelled"));
			} else {
				// Cleared so that the finished call no longer counts as pending.
				acPaymentCreationRequest = null;
				currentPayment = transactionPayment;
				callback.onApiCallSucceeded(transactionPayment);
			}
		}

		@Override
		public void onFailure(APIError error) {

			out("AM failed to create (" + name + ") payment. " + (error != null ? error : ""));

			TransactionError.Error errorCode;
			String errorMessage;

			if (acPaymentCreationRequest == null) {
				// The operation was cancelled during charge.
				out("Regardless, the transaction was cancelled.");

				errorCode = TRANSACTION_CANCELLED;
				errorMessage = "Transaction cancelled";
			} else {
				acPaymentCreationRequest = null;

				// Only NO_CONNECTION maps to NETWORK_ERROR; any other error, and a null error with
				// an empty message, becomes PAYMENT_GATEWAY_ERROR.
				boolean isNoConnection = error != null && error.getError() == APIError.Error.NO_CONNECTION;
				errorCode = isNoConnection ? NETWORK_ERROR : PAYMENT_GATEWAY_ERROR;
				errorMessage = error != null ? error.getMessage() : "";
			}

			// The callback runs before the failure is reported, so for a charge the reader is
			// disconnected before the delegate is told.
			callback.onApiCallFailed();

			onTransactionFailed(new TransactionError(errorCode, errorMessage));
		}
	}
}
