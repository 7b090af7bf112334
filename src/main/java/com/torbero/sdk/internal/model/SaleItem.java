/*
 * Read-only line item of an invoice sale: product, notes, quantity, total and applied tax ids,
 * passed through Parcels.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Set;

public interface SaleItem extends Parcelable {
	String getProductId();

	String getProductName();

	String getNotes();

	BigDecimal getQuantity();

	BigDecimal getTotal();

	Set<String> getTaxIds();
}
