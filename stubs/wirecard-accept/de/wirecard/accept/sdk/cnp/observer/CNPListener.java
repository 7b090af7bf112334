/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp.observer;

public interface CNPListener {
    void onProcessUpdate(ProcessState processState);

    void onProcessStarted();

    void onProcessFinished(ProcessResult processResult, Exception exception);

    void onTerminalEvent(TerminalEvent terminalEvent);

    void onConnectionStarted();

    void onConnectionEstablished(boolean restartRequired);

    void onAdapterEvent(AdapterEvent adapterEvent);
}
