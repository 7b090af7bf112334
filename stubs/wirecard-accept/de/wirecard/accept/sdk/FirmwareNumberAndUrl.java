/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk;

public class FirmwareNumberAndUrl {

    private final String fwUrl;

    public FirmwareNumberAndUrl(String version, String fwUrl) {
        this.fwUrl = fwUrl;
    }

    public String getFwUrl() {
        return fwUrl;
    }
}
