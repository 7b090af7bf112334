package com.torbero.sdk.internal.model;

/**
 * Fiscalization of an invoice; payments have none.
 */
public class FiscalizationInfo {
}
