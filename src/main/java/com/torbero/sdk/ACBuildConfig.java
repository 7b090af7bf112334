package com.torbero.sdk;

/**
 * Build settings: the client credentials of the card-terminal SDK, the same for the synthetic and
 * the official terminal (no value is given for them, so both are empty), and the scheme and
 * authority of the payments server, here its stand-in on this machine's loopback.
 */
public final class ACBuildConfig {

    public static final String CLIENT_ID = "";
    public static final String CLIENT_SECRET = "";
    /**
     * Scheme and authority are compile-time constants, so pointing the SDK at another server needs
     * a rebuild.
     */
    public static final String SERVER_SCHEME = "http";
    public static final String SERVER_AUTHORITY = "127.0.0.1:8090";

    /**
     * Private so the class is never instantiated.
     */
    private ACBuildConfig() {
    }
}
