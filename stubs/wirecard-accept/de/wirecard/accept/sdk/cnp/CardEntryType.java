package de.wirecard.accept.sdk.cnp;

/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
public enum CardEntryType {
    SWIPE_OR_ICC
}
