/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp.observer;

public enum ProcessState {
    CARD_DATA_READ,
    CAPTURE_REQUIRED,
    SWIPE_OR_INSERT,
    PREAUTHORIZATION_REQUIRED,
    SIGNATURE_REQUIRED,
    PROMPT_REMOVE_CARD,
    AMOUNT_CONFIRMATION_STARTED,
    AMOUNT_CONFIRMATION_COMPLETED,
    PIN_ENTRY_STARTED,
    PIN_ENTRY_COMPLETED,
    TC_UPDATE,
    RESTARTING_AFTER_CONFIGURATION_UPDATE,
    RESTARTING;

    private int actionCode;

    public int getActionCode() {
        return actionCode;
    }

    /** The state as the terminal reports it, carrying the terminal's action code. */
    public static ProcessState stateWith(ProcessState state, int actionCode) {
        state.actionCode = actionCode;
        return state;
    }
}
