package com.torbero.sdk;

/**
 * How a refund or capture is to be processed: with the card at a reader, or without it.
 */
public enum ProcessingMethod {
    /**
     * The choice for each refund or capture; the two exclude each other.
     */
    CARD_PRESENT,
    CARD_NOT_PRESENT
}
