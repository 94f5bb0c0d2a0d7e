package com.amazon.device.iap;

import com.amazon.device.iap.model.Receipt;

import java.util.Date;

/** Test helper: what the stand-in account owns (the paid branch exists only in tests). */
public class TestReceipts {
    public static void own(String sku) {
        synchronized (PurchasingService.receipts) {
            PurchasingService.receipts.add(new Receipt(sku, new Date(), null));
        }
    }

    public static void clear() {
        synchronized (PurchasingService.receipts) {
            PurchasingService.receipts.clear();
        }
    }
}
