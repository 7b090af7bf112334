/*
 * Common view over payments and invoices, so receipt and listing code can handle either through
 * one type, with SaleType telling which one it is. Each nested enum with helpers converts to
 * lowercase text with toString and back with fromString, using Locale.US so the result does not
 * depend on the device language. TransactionType and TransactionStatus fromString throw on unknown
 * text, while AuthorizationType.fromString logs the text and returns null.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcelable;

import com.torbero.sdk.internal.utils.Logger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public interface Sale extends Parcelable {

	TransactionType getTransactionType();

	SaleType getType();

	AuthorizationType getAuthorizationType();

	TransactionStatus getTransactionStatus();

	String getId();

	/**
	 * Only for {@link SaleType#INVOICE}
	 */
	long getIndex();

	String getAmount();

	BigDecimal getTotal();

	boolean isPaymentType(Merchant merchant, String paymentTypeCode);

	String getPaymentTypeCode(Merchant merchant);

	Signature getSignature();

	String getReceiptNumber(Merchant merchant);

	String getReceiptUrl();

	boolean isApproved();

	Sale getRelatedSale();

	Discount getDiscountObject();

	boolean isOffline();

	/**
	 * Only for {@link SaleType#INVOICE}
	 */
	List<SaleItem> getSaleItems();

	Date getCreatedAt();

	Calendar getCreatedAtCalendar();

	CardInfo getCardInfo();

	String getNotes();

	/**
	 * Whether all data of this sale has been loaded.
	 */
	boolean isFullyLoaded();

	Customer getCustomer();

	String getExternalId();

	/**
	 * Only for {@link SaleType#INVOICE}
	 */
	boolean isCopyOfRefundedSale();

	FiscalizationInfo getFiscalizationInfo();

	boolean isRefunded();

	enum TransactionType {AUTHORIZATION, CAPTURE, PURCHASE, REFUND, VAULT;
		public static String toString(TransactionType transactionType) {
			// Locale.US matters because some locales lower-case "I" to a different letter, which
			// would break the round trip through valueOf.
			return transactionType.name().toLowerCase(Locale.US);
		}
		public static TransactionType fromString(String transactionType) {
			// A null argument throws NullPointerException, and text that matches no constant
			// throws IllegalArgumentException.
			return TransactionType.valueOf(transactionType.toUpperCase(Locale.US));
		}
	}

	enum TransactionStatus { UNPROCESSABLE, APPROVED, DECLINED, NOT_VALID, PROCESSING, VOIDED, CANCELLED;
		public static String toString(TransactionStatus transactionStatus) {
			return transactionStatus.name().toLowerCase(Locale.US);
		}
		public static TransactionStatus fromString(String transactionStatus) {
			return TransactionStatus.valueOf(transactionStatus.toUpperCase(Locale.US));
		}
	}

	enum SaleType {PAYMENT, INVOICE}

	enum AuthorizationType {PIN, SIGNATURE, ON_DEVICE, NO_CVM, ECOMMERCE;
		/**
		 * ON_DEVICE becomes "on_device", and fromString turns "on_device" or "ON_DEVICE" back into
		 * ON_DEVICE.
		 */
		public static String toString(AuthorizationType authorizationType) {
			return authorizationType.name().toLowerCase(Locale.US);
		}
		public static AuthorizationType fromString(String authorizationType) {
			try {
				return AuthorizationType.valueOf(authorizationType.toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				Logger.e(Logger.TAG_GENERAL, "Invalid authorization type: " + authorizationType);
				// Returning null lets callers such as Payment treat an unrecognised method the
				// same as no method.
				return null;
			}
		}
	}

}
