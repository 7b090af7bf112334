package com.torbero.sdk.internal.model;

/**
 * The signed-in user of the payments server.
 */
public class User {

    private String id;

    public String getID() {
        return id;
    }
}
