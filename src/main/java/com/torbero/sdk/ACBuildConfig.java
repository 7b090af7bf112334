package com.torbero.sdk;

/**
 * Client credentials of the card-terminal SDK, the same for the synthetic and the official
 * terminal. No value is given for them, so both are empty.
 */
public final class ACBuildConfig {

    public static final String JANNIS = "";
    public static final String ELIN = "";

    private ACBuildConfig() {
    }
}
