/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.model;

import java.math.BigDecimal;

public class PaymentItem {

    private final int quantity;
    private final String name;
    private final BigDecimal price;
    private final float taxRate;

    public PaymentItem(int quantity, String name, BigDecimal price, float taxRate) {
        this.quantity = quantity;
        this.name = name;
        this.price = price;
        this.taxRate = taxRate;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
