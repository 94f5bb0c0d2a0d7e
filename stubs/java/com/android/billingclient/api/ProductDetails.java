// Stand-in for Play Billing's product found for a query (see BillingClient).
package com.android.billingclient.api;

public class ProductDetails {
    final String productId, productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
