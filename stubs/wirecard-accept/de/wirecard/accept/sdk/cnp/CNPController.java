/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.wirecard.accept.sdk.backend.AcceptTerminalConfiguration;
import de.wirecard.accept.sdk.cnp.observer.AdapterEvent;
import de.wirecard.accept.sdk.cnp.observer.CNPListener;

import java.util.List;

public abstract class CNPController<D> {

    public interface ConfigureListener {
    }

    public static class LastProcessState {
    }

    protected CNPListener cnpListener;

    public CNPController(Context context) {
    }

    public void setSendTC(boolean sendTC) {
    }

    public void setCNPListener(CNPListener listener) {
        setCNPListener(listener, false);
    }

    /**
     * A listener that registers is told the adapter's state, which without a connection is idle
     * (action 1).
     */
    public void setCNPListener(final CNPListener listener, boolean stealthMode) {
        this.cnpListener = listener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cnpListener == listener) {
                        listener.onAdapterEvent(AdapterEvent.eventFor(AdapterEvent.ADAPTER_IDLE, 1));
                    }
                }
            });
        }
    }

    public void connectToDevice(CNPDevice device, boolean disconnectCurrent, boolean sync, long timeout) {
        connect(device, disconnectCurrent, sync, timeout);
    }

    public void startTransactionProcess(CardEntryType cardEntryType, boolean useCredit, AcceptTerminalConfiguration terminalConfiguration) {
        startTransaction(terminalConfiguration);
    }

    public abstract void restartDevice();

    public abstract List getBoundDevices();

    public abstract CNPDevice<?, ?> getLastConnectedDevice();

    protected abstract void connect(CNPDevice device, boolean disconnectCurrent, boolean sync, long timeout);

    public abstract void disconnect();

    protected abstract void startTransaction(AcceptTerminalConfiguration terminalConfiguration) throws IllegalArgumentException;

    public abstract void cancel();

    public abstract void voidTransaction();

    public abstract void searchForDevices(DiscoveryListener listener);

    public abstract void stopSearchingForDevices();

    protected abstract RiskManagment getDefaultRiskManagment();

    protected abstract String getAdapterName();

    protected abstract String getAdapterNameCap();

    protected abstract String getAdapterNameShort();

    public abstract String getDeviceType();

    public abstract void connectAndConfigure(CNPDevice device, ConfigureListener configureListener);

    public abstract void enableAdapter();

    public abstract void disableAdapter();

    public abstract void destroy(boolean disableAdapter);

    protected abstract LastProcessState getDefaultLastProcessState();
}
