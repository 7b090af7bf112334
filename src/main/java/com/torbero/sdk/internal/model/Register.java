/*
 * Describes a register: its index, name, outlet, last invoice index and cash-drawer session
 * settings, carried through a Parcel on top of the BaseModel fields. The default cash-drawer
 * amount reads as zero when unset. That zero is what gets written to a Parcel, so a copy rebuilt
 * from a Parcel never holds null there.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class Register extends BaseModel implements Parcelable {

	private int index;
	private long lastInvoiceIndex;
	private String name, outletId;
	private boolean cashDrawerSessionsEnabled;
	private BigDecimal cashDrawerSessionsDefaultAmount;

	public String getOutletId() {
		return outletId;
	}

	public void setOutletId(String outletId) {
		this.outletId = outletId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLastInvoiceIndex() {
		return lastInvoiceIndex;
	}

	public void setLastInvoiceIndex(long lastInvoiceIndex) {
		this.lastInvoiceIndex = lastInvoiceIndex;
	}

	public final boolean areCashDrawerSessionsEnabled() {
		return cashDrawerSessionsEnabled;
	}

	public final void setCashDrawerSessionsEnabled(final boolean cashDrawerSessionsEnabled) {
		this.cashDrawerSessionsEnabled = cashDrawerSessionsEnabled;
	}

	/**
	 * Returns the default amount the cash drawer should contain, or zero if no default amount is set.
	 */
	public BigDecimal getCashDrawerSessionsDefaultAmount() {
		// Returns a new zero with scale 0 each time the field is null. The stored field itself
		// stays null.
		return cashDrawerSessionsDefaultAmount == null ? new BigDecimal("0") : cashDrawerSessionsDefaultAmount;
	}

	public void setCashDrawerSessionsDefaultAmount(final BigDecimal cashDrawerSessionsDefaultAmount) {
		this.cashDrawerSessionsDefaultAmount = cashDrawerSessionsDefaultAmount;
	}

	@Override
	public String toString()
	{
		return name;
	}

	//<editor-fold desc="Parcelable">

	private Register(Parcel source) {
		// BaseModel reads its fields first, matching super.writeToParcel running first in
		// writeToParcel.
		super(source);
		setOutletId(source.readString());
		setIndex(source.readInt());
		setName(source.readString());
		setLastInvoiceIndex(source.readLong());
		// The boolean travels as an int: 1 means enabled and any other value means disabled.
		setCashDrawerSessionsEnabled(source.readInt() == 1);
		final String cashDrawerSessionsDefaultAmount = source.readString();
		// A null string falls back to "0", so the field is set to a real zero rather than left
		// null.
		setCashDrawerSessionsDefaultAmount(new BigDecimal(cashDrawerSessionsDefaultAmount == null ? "0" : cashDrawerSessionsDefaultAmount));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(getOutletId());
		dest.writeInt(getIndex());
		dest.writeString(getName());
		dest.writeLong(getLastInvoiceIndex());
		dest.writeInt(areCashDrawerSessionsEnabled() ? 1 : 0);
		// Goes through the getter, so an unset amount is written as "0". A value such as 2.50 is
		// written as "2.50" and parsed back with the same scale.
		dest.writeString(getCashDrawerSessionsDefaultAmount().toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Register> CREATOR = new Creator<Register>() {
		@Override
		public Register createFromParcel(Parcel source) {
			return new Register(source);
		}

		@Override
		public Register[] newArray(int size) {
			return new Register[size];
		}
	};

	//</editor-fold>
}
