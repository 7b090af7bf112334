/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.model;

import java.math.BigDecimal;

public class PaymentItem {

    private final BigDecimal price;

    public PaymentItem(int quantity, String name, BigDecimal price, float taxRate) {
        this.price = price;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
