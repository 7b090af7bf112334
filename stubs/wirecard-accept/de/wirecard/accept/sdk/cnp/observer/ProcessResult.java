/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp.observer;

public enum ProcessResult {
    SUCCESS,
    VOID_OFFLINE_DECLINED,
    VOID,
    VOID_WITH_REVERSAL_REQUIRED,
    VOID_USER_CANCELED_ON_TERMINAL,
    INVALID_APPLICATION_DATA
}
