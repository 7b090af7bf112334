package com.torbero.sdk.internal.model;

/**
 * An outlet of the merchant, as listed by the payments server.
 */
public class Outlet {
}
