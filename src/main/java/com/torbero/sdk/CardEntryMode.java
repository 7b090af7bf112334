package com.torbero.sdk;

/**
 * How the card data of a card-present payment is entered when it is not read from the card;
 * a null mode means the card itself is read.
 */
public enum CardEntryMode {
    /**
     * Neither constant reads the card; reading it has no constant here.
     */
    MOTO,
    ManualEntry
}
