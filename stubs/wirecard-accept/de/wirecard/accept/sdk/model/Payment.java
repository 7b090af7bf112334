/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.model;

public class Payment {

    private String guiwid;
    private String transactionId;
    private String cardNumber;
    private String cardType;

    public String getGUIWID() {
        return guiwid;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }
}
