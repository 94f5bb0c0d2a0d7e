// Stand-in for Play Billing's record of a past purchase (see BillingClient).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }
}
