/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.model;

import android.content.Context;

import java.io.IOException;

public class TerminalInfo {

    public String serialNumber;
    public String firmwareVersion;
    public String familyName;

    public TerminalInfo(String serialNumber, String firmwareVersion, String familyName, String model) {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.familyName = familyName;
    }

    /** No terminal is paired, so there is no firmware to compare. */
    public static boolean needsFirmwareUpdate(String version) {
        return false;
    }

    /** The stand-in has no firmware source to download from. */
    public static void downloadSaveAndExtractZipFile(Context context, String url) throws IOException {
        throw new IOException("No firmware can be downloaded: " + url);
    }
}
