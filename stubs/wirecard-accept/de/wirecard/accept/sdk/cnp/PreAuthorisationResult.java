/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.cnp;

import de.wirecard.accept.sdk.model.Payment;

public class PreAuthorisationResult {

    private final PreAuthResultCodeType preAuthResultCode;
    private String emvData;
    private String issuerAuthenticationData;
    private String issuerResponseCode;
    private String issuerScript;
    private Payment payment;

    public PreAuthorisationResult(PreAuthResultCodeType preAuthResultCode) {
        this.preAuthResultCode = preAuthResultCode;
    }

    public PreAuthResultCodeType getPreAuthResultCode() {
        return preAuthResultCode;
    }

    public String getEmvData() {
        return emvData;
    }

    public String getIssuerAuthenticationData() {
        return issuerAuthenticationData;
    }

    public String getIssuerResponseCode() {
        return issuerResponseCode;
    }

    public String getIssuerScript() {
        return issuerScript;
    }

    public Payment getPayment() {
        return payment;
    }
}
