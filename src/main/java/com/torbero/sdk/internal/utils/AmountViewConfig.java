package com.torbero.sdk.internal.utils;

/**
 * How an amount is shown: digit counts, separators, currency symbol and format.
 */
public class AmountViewConfig {

    public int decimalFractionDigitCount;
    public int integerDigitCount;
    public char thousandsSeparator;
    public char decimalSeparator;
    public String currencySymbol;
    public String format;
}
