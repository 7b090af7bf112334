/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class CNPDevice<D, C> implements Parcelable {

    public abstract String getName();

    public abstract String getAddress();

    public abstract boolean isBound();

    public abstract D getDevice(C cnpController);

    public abstract JSONObject toJSON();
}
