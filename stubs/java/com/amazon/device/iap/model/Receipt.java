// Stand-in for Amazon in-app purchasing's receipt (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Holds only sku and dates; the real Receipt also carries a receipt id.
 */
public class Receipt {
    private final String sku;
    private final Date purchaseDate, cancelDate;

    public Receipt(String sku, Date purchaseDate, Date cancelDate) {
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }
}
