/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp.observer;

public enum AdapterEvent {
    ADAPTER_IDLE,
    ADAPTER_DISABLED;

    private int actionCode;

    public int getActionCode() {
        return actionCode;
    }

    /** The event as the adapter reports it, carrying the adapter's action code. */
    public static AdapterEvent eventFor(AdapterEvent event, int actionCode) {
        event.actionCode = actionCode;
        return event;
    }
}
