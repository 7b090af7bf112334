/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.extension.thyron;

import android.content.Context;

import de.wirecard.accept.sdk.cnp.CNPController;

public abstract class ThyronController<D> extends CNPController<D> {

    public ThyronController(Context context) {
        super(context);
    }

    public abstract void setWaitForConfirmationForOffline(boolean waitForConfirmation);

    public abstract void notifyAboutCaptureResult(boolean success, boolean signatureCheckRequired);
}
