/* Stand-in for the Miura card reader SDK (a device SDK that no registry serves): only the members the SDK calls. */
package com.miurasystems.mpi.error;

public class DeviceNotFound extends Exception {

    public DeviceNotFound(String message) {
        super(message);
    }
}
