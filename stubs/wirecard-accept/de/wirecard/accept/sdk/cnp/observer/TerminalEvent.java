/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp.observer;

public enum TerminalEvent {
    CONFIG_UPDATE_STARTED,
    CONFIG_UPDATE_FINISHED,
    FIRMWARE_UPDATE_STARTED,
    FIRMWARE_UPDATE_FINISHED,
    FIRMWARE_UPDATE_AVAILABLE
}
