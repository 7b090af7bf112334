/*
 * Holds one card payment as returned by the backend. It implements Sale so it can be handled next
 * to invoices, and Parcelable so it can be passed between Android components. Status, transaction
 * type and verification method are stored as lowercase strings and converted to the Sale enums on
 * each get and set. Amounts are stored as strings and parsed into BigDecimal only when a decimal
 * is asked for, so a bad or missing amount fails at that call rather than when it is set.
 * exportPayment copies the fields into the public com.torbero.sdk.Payment, and the Parcel
 * constructor must read fields in the same order that writeToParcel writes them.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class Payment implements Sale, Parcelable {

	private String id;
	private String amount;
	private String mid;
	private String tid;
	private String paymentTypeId;
	private String registerId;
	private String rrn;
	private List<Transaction> transactions;
	private CardInfo cardInfo;
	private Signature signature;
	private String receiptUrl;
	/**
	 * Either date may be null. The Calendar getters then return null, and the Parcel round trip
	 * keeps the null through writeSerializable and readSerializable.
	 */
	private Date createdAt, updatedAt;
	/**
	 * Both hold lowercase enum names such as "processing" or "purchase", produced and parsed by
	 * the static helpers on the Sale enums.
	 */
	private String status, transactionType;

	private String userId;
	private Geo geo;
	private String partnerId;
	private String paymentCallbackUrl;
	private String externalId;
	/**
	 * Holds a lowercase AuthorizationType name, or null when no verification method is known.
	 */
	private String cvm;
	private String entryMode, originalPaymentId;
	/**
	 * These are decimal strings. The decimal getters, isRefunded, isCaptured and exportPayment
	 * pass them to new BigDecimal, which throws NullPointerException while they are still null.
	 */
	private String capturableAmount, refundableAmount;

	private String notes;

	private Customer customer;

	public Payment() {
		// Every new payment starts as "processing", so getStatus does not hit a null status on a
		// freshly built object.
		setStatus(TransactionStatus.PROCESSING);
	}

	public String getAmountInFiveByFivePaymentGatewayFormat() {
		// Removes every '.' from the amount, so "12.50" becomes "1250". An amount with no dot
		// comes back unchanged, and a null amount throws.
		return amount.replace(String.valueOf('.'), "");
	}

	public String getAmount() {
		return amount;
	}

	public Payment setAmount(String amount) {
		this.amount = amount;
		return this;
	}

	public String getPaymentTypeId() {
		return paymentTypeId;
	}

	public Payment setPaymentTypeId(String paymentTypeId) {
		this.paymentTypeId = paymentTypeId;
		return this;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	/** @see #getCreatedAt() */
	@Override
	public Calendar getCreatedAtCalendar() {
		if (createdAt == null)
			return null;

		// Builds a new Calendar in the default time zone on each call, so a caller changing it
		// does not alter the stored Date.
		Calendar createdAt = Calendar.getInstance();
		createdAt.setTime(this.createdAt);
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public Calendar getUpdatedAtCalendar() {
		if (updatedAt == null)
			return null;

		Calendar updatedAt = Calendar.getInstance();
		updatedAt.setTime(this.updatedAt);
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public TransactionStatus getStatus() {
		// fromString upper-cases the stored text before calling valueOf, so unrecognised text
		// throws IllegalArgumentException and a null status throws NullPointerException.
		return TransactionStatus.fromString(status);
	}

	public void setStatus(TransactionStatus status) {
		this.status = TransactionStatus.toString(status);
	}

	public TransactionType getTransactionType() {
		return TransactionType.fromString(transactionType);
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = TransactionType.toString(transactionType);
	}

	public String getId() {
		return id;
	}

	public Payment setId(String id) {
		this.id = id;
		return this;
	}

	public List<Transaction> getTransactions() {
		// Creates an empty list on first use, so this never returns null. The list returned is the
		// field itself, so adding to it changes this payment.
		if (transactions == null)
			transactions = new ArrayList<>();
		return transactions;
	}

	public Payment setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
		return this;
	}

	public String getRegisterId() {
		return registerId;
	}

	public void setRegisterId(String registerId) {
		this.registerId = registerId;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public void setCardInfo(CardInfo cardInfo) {
		this.cardInfo = cardInfo;
	}

	public Signature getSignature() {
		// Creates a blank Signature on first use, so writeToParcel always writes a Signature
		// object, even for a payment that was never signed.
		if (signature == null)
			signature = new Signature();
		return signature;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	public String getReceiptNumber(Merchant merchant) {
		// The merchant argument is not read; the receipt number is the stored rrn.
		return rrn;
	}

	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getReceiptUrl() {
		return receiptUrl;
	}

	public void setReceiptUrl(String receiptUrl) {
		this.receiptUrl = receiptUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Geo getGeo() {
		return geo;
	}

	public void setGeo(Geo geo) {
		this.geo = geo;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	@Override
	public String toString() {
		return getId() + " " + getAmount();
	}

	public static String getProcessingCode(Payment payment) {
		// Looks only at the first transaction. Returns null for a null payment or an empty
		// transaction list, since getTransactions itself never returns null.
		if (payment != null && payment.getTransactions() != null && !payment.getTransactions().isEmpty())
			return payment.getTransactions().get(0).getProcessingCode();
		return null;
	}

	public static String getAuthorizationCode(Payment payment) {
		if (payment != null && payment.getTransactions() != null && !payment.getTransactions().isEmpty())
			return payment.getTransactions().get(0).getApprovalCode();
		return null;
	}

	@Override
	public Discount getDiscountObject() {
		return null;
	}

	@Override
	public TransactionStatus getTransactionStatus() {
		return getStatus();
	}

	@Override
	public BigDecimal getTotal() {
		// Parses the amount string directly, so "12.50" gives 12.50 with scale 2.
		return new BigDecimal(getAmount());
	}

	@Override
	public boolean isFullyLoaded() {
		// A payment counts as fully loaded once it has a receipt URL, whatever its other fields
		// hold.
		return receiptUrl != null;
	}

	@Override
	public Payment getRelatedSale() {
		return null;
	}

	@Override
	public List<SaleItem> getSaleItems() {
		return null;
	}

	@Override
	public SaleType getType() {
		return SaleType.PAYMENT;
	}

	@Override
	public long getIndex() {
		return 0;
	}

	@Override
	public AuthorizationType getAuthorizationType() {
		return getCustomerVerificationMethod();
	}

	@Override
	public FiscalizationInfo getFiscalizationInfo() {
		return null;
	}

	@Override
	public String getPaymentTypeCode(Merchant merchant) {
		return merchant.getPaymentTypeForId(getPaymentTypeId()).getCode();
	}

	@Override
	public boolean isPaymentType(Merchant merchant, String paymentTypeCode) {
		// An empty or null code gives false without consulting the merchant. Otherwise both types
		// are looked up and compared with equals, and an unknown code (null lookup) also gives
		// false.
		if (TextUtils.isEmpty(paymentTypeCode))
			return false;

		PaymentType paymentType = merchant.getPaymentTypeForId(getPaymentTypeId());
		PaymentType comparedPaymentType = merchant.getPaymentTypeForCode(paymentTypeCode);

		return comparedPaymentType != null && comparedPaymentType.equals(paymentType);
	}

	@Override
	public Customer getCustomer() {
		return customer;
	}

	public String getPaymentCallbackUrl() {
		return paymentCallbackUrl;
	}

	public void setPaymentCallbackUrl(String paymentCallbackUrl) {
		this.paymentCallbackUrl = paymentCallbackUrl;
	}

	@Override
	public boolean isOffline() {
		return false;
	}

	@Override
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	@Override
	public boolean isCopyOfRefundedSale() {
		return false;
	}

	@Override
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public AuthorizationType getCustomerVerificationMethod() {
		// A null cvm returns null silently, while unrecognised text also returns null but is
		// logged inside fromString.
		if (cvm != null)
			return AuthorizationType.fromString(cvm);
		return null;
	}

	public void setCustomerVerificationMethod(AuthorizationType customerVerificationMethod) {
		if (customerVerificationMethod != null)
			cvm = AuthorizationType.toString(customerVerificationMethod);
		else
			cvm = null;
	}

	public String getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(String entryMode) {
		this.entryMode = entryMode;
	}

	public String getOriginalPaymentId() {
		return originalPaymentId;
	}

	public void setOriginalPaymentId(String originalPaymentId) {
		this.originalPaymentId = originalPaymentId;
	}

	@Override
	public boolean isApproved() {
		return getStatus() == TransactionStatus.APPROVED;
	}

	@Override
	public boolean isRefunded() {
		// A refundable amount of zero means refunded. compareTo ignores scale, so "0.00" also
		// counts.
		return getDecimalRefundableAmount().compareTo(BigDecimal.ZERO) == 0;
	}

	public boolean isCaptured() {
		// Same test as isRefunded, applied to the capturable amount.
		return getDecimalCapturableAmount().compareTo(BigDecimal.ZERO) == 0;
	}

	public BigDecimal getDecimalAmount() {
		return new BigDecimal(amount);
	}

	public String getRefundableAmount() {
		return refundableAmount;
	}

	public String getCapturableAmount() {
		return capturableAmount;
	}

	public BigDecimal getDecimalRefundableAmount() {
		return new BigDecimal(refundableAmount);
	}

	public BigDecimal getDecimalCapturableAmount() {
		return new BigDecimal(capturableAmount);
	}

	//<editor-fold desc="Parcelable">

	protected Payment(Parcel in) {
		// Reads each value in exactly the position writeToParcel wrote it. externalId is read
		// twice to match its two writes, and the second read is the value kept.
		setId(in.readString());
		setAmount(in.readString());
		setMid(in.readString());
		setTid(in.readString());
		setPaymentTypeId(in.readString());
		setRegisterId(in.readString());
		setRrn(in.readString());
		// Assigned directly rather than through the enum setters, so the stored text is kept as it
		// was written.
		status = in.readString();
		transactionType = in.readString();
		// A fresh list is installed first because readList appends into the list it is given.
		setTransactions(new ArrayList<Transaction>());
		in.readList(getTransactions(), Transaction.class.getClassLoader());
		setCardInfo(in.readParcelable(CardInfo.class.getClassLoader()));
		setSignature(in.readParcelable(Signature.class.getClassLoader()));
		setReceiptUrl(in.readString());
		setUserId(in.readString());
		setGeo(in.readParcelable(Geo.class.getClassLoader()));
		setPartnerId(in.readString());
		setPaymentCallbackUrl(in.readString());
		setExternalId(in.readString());
		cvm = in.readString();
		setEntryMode(in.readString());
		refundableAmount = in.readString();
		capturableAmount = in.readString();
		externalId = in.readString();
		notes = in.readString();
		customer = in.readParcelable(Customer.class.getClassLoader());
		createdAt = (Date) in.readSerializable();
		updatedAt = (Date) in.readSerializable();
		originalPaymentId = in.readString();
	}

	/**
	 * Android uses this to rebuild payments from a Parcel through the protected Parcel
	 * constructor.
	 */
	public static final Creator<Payment> CREATOR = new Creator<Payment>() {

		@Override
		public Payment createFromParcel(Parcel in) {
			return new Payment(in);
		}

		@Override
		public Payment[] newArray(int size) {
			return new Payment[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Any field added, removed or reordered here must be changed in the same place in the
		// Parcel constructor.
		parcel.writeString(getId());
		parcel.writeString(getAmount());
		parcel.writeString(getMid());
		parcel.writeString(getTid());
		parcel.writeString(getPaymentTypeId());
		parcel.writeString(getRegisterId());
		parcel.writeString(rrn);
		parcel.writeString(status);
		parcel.writeString(transactionType);
		// getTransactions never returns null, so a list is always written, possibly an empty one.
		parcel.writeList(getTransactions());
		parcel.writeParcelable(cardInfo, 0);
		parcel.writeParcelable(getSignature(), 0);
		parcel.writeString(getReceiptUrl());
		parcel.writeString(getUserId());
		parcel.writeParcelable(getGeo(), 0);
		parcel.writeString(getPartnerId());
		parcel.writeString(getPaymentCallbackUrl());
		parcel.writeString(getExternalId());
		parcel.writeString(cvm);
		parcel.writeString(getEntryMode());
		parcel.writeString(refundableAmount);
		parcel.writeString(capturableAmount);
		parcel.writeString(externalId);
		parcel.writeString(notes);
		parcel.writeParcelable(customer, 0);
		parcel.writeSerializable(createdAt);
		parcel.writeSerializable(updatedAt);
		parcel.writeString(originalPaymentId);
	}

	//</editor-fold>

	public static boolean isRefundable(BigDecimal leftToRefund) {
		// BigDecimal.compareTo returns only -1, 0 or 1, so == 1 means strictly positive: 0.01
		// gives true, while 0 or -5 give false.
		return leftToRefund.compareTo(BigDecimal.ZERO) == 1;
	}

	public static boolean isCapturable(BigDecimal leftToCapture) {
		return leftToCapture.compareTo(BigDecimal.ZERO) == 1;
	}

	public com.torbero.sdk.Payment exportPayment(String currency) {
		// Builds the public model from this payment, with the currency supplied by the caller
		// because it is not stored here.
		com.torbero.sdk.Payment exported = new com.torbero.sdk.Payment();

		exported.setId(getId());
		// The amount must be set, otherwise the BigDecimal parse throws before anything is
		// exported.
		exported.setAmount(new BigDecimal(getAmount()));
		exported.setCurrency(currency);
		exported.setRrn(rrn);
		exported.setMid(getMid());
		exported.setTid(getTid());
		exported.setExternalId(getExternalId());
		exported.setReceiptUrl(getReceiptUrl());

		// getTransactionType throws if no transaction type was set. The default branch throws
		// IllegalArgumentException for any enum constant not mapped here.
		switch (getTransactionType()) {
			case PURCHASE:
				exported.setType(com.torbero.sdk.Payment.Type.PURCHASE);
				break;

			case AUTHORIZATION:
				exported.setType(com.torbero.sdk.Payment.Type.AUTHORIZATION);
				break;

			case VAULT:
				exported.setType(com.torbero.sdk.Payment.Type.VAULT);
				break;

			case CAPTURE:
				exported.setType(com.torbero.sdk.Payment.Type.CAPTURE);
				break;

			case REFUND:
				exported.setType(com.torbero.sdk.Payment.Type.REFUND);
				break;

			default:
				throw new IllegalArgumentException(
						"Transaction type " + getTransactionType() + " not supported.");
		}

		// The status always has a value from the constructor. Any status constant added later must
		// get a case here or export will fail.
		switch (getTransactionStatus()) {
			case PROCESSING:
				exported.setStatus(com.torbero.sdk.Payment.Status.PROCESSING);
				break;

			case APPROVED:
				exported.setStatus(com.torbero.sdk.Payment.Status.APPROVED);
				break;

			case DECLINED:
				exported.setStatus(com.torbero.sdk.Payment.Status.DECLINED);
				break;

			case NOT_VALID:
				exported.setStatus(com.torbero.sdk.Payment.Status.NOT_VALID);
				break;

			case UNPROCESSABLE:
				exported.setStatus(com.torbero.sdk.Payment.Status.UNPROCESSABLE);
				break;

			case VOIDED:
				exported.setStatus(com.torbero.sdk.Payment.Status.VOIDED);
				break;

			case CANCELLED:
				exported.setStatus(com.torbero.sdk.Payment.Status.CANCELLED);
				break;

			default:
				throw new IllegalArgumentException(
						"Transaction status " + getTransactionStatus() + " not supported.");
		}

		// A missing method, NO_CVM and ECOMMERCE all export as NONE, and ON_DEVICE exports as
		// DEVICE.
		AuthorizationType authType = getAuthorizationType();

		if (authType == null) {
			exported.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.NONE);
		} else {

			switch (authType) {

				case PIN:
					exported.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.PIN);
					break;

				case SIGNATURE:
					exported.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.SIGNATURE);
					break;

				case ON_DEVICE:
					exported.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.DEVICE);
					break;

				case NO_CVM:
					exported.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.NONE);
					break;

				case ECOMMERCE:
				default:
					exported.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.NONE);
					break;
			}

		}

		// Both codes come from the first transaction and are null when there are no transactions.
		exported.setProcessingCode(getProcessingCode(this));
		exported.setAuthorizationCode(getAuthorizationCode(this));
		exported.setPaymentCallbackUrl(getPaymentCallbackUrl());

		CardInfo cardInfo = getCardInfo();

		// Card fields are copied only when card info exists; otherwise the exported card fields
		// stay as the public class leaves them.
		if (cardInfo != null) {
			exported.setCardholderName(cardInfo.getCardholderName());
			exported.setCardDigits(cardInfo.getDigits());
			exported.setCardType(cardInfo.getType());
			exported.setCardTypeName(cardInfo.getTypeName());
		}

		Geo geo = getGeo();

		if (geo != null)
			exported.setGeo(geo.exportGeo());

		exported.setCreatedAt(getCreatedAt());
		// Both amount strings must be set here, or the BigDecimal parse throws and the export is
		// lost.
		exported.setRefundableAmount(getDecimalRefundableAmount());
		exported.setCapturableAmount(getDecimalCapturableAmount());

		return exported;
	}
}
