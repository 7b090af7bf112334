package com.torbero.sdk.internal.model;

/**
 * The signed-in user of the payments server.
 */
public class User {

    /**
     * Read-only to callers: the class offers only getters.
     */
    private String id;
    private Merchant merchant;

    public String getID() {
        return id;
    }

    /**
     * The merchant the user signs in for.
     */
    public Merchant getMerchant() {
        return merchant;
    }
}
