/*
 * Describes the merchant's currency with read-only fields: its code and number, plus the symbol,
 * decimal mark, thousands separator, exponent and format used to show amounts. No setters or
 * constructors are declared, so the fields are filled from outside the class.
 */
package com.torbero.sdk.internal.model;

/**
 * The merchant's currency: ISO code and number, and how its amounts are shown.
 */
public class Currency {

    private String code;
    private long number;
    private String symbol;
    private String decimalMark;
    private String thousandsSeparator;
    /**
     * Stored as given; no method here uses exponent or format to render an amount.
     */
    private int exponent;
    private String format;

    public String getCode() {
        return code;
    }

    public long getNumber() {
        return number;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getDecimalMark() {
        return decimalMark;
    }

    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    public int getExponent() {
        return exponent;
    }

    public String getFormat() {
        return format;
    }
}
