package de.wirecard.accept.sdk.backend;

/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
public class AcceptTerminalConfiguration {
    public boolean useGermanCountryCodeBeforeUnification;
}
