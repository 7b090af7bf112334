package com.torbero.sdk.internal.model;

/**
 * Discount of an invoice; payments have none.
 */
public class Discount {
}
