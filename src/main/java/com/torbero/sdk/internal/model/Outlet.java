package com.torbero.sdk.internal.model;

/**
 * An outlet of the merchant; its registers are fetched by its id.
 */
public class Outlet {

    private String id;
    private String name;
}
