/*
 * Stand-in for Amazon's in-app purchasing (com.amazon.device:amazon-appstore-sdk), which no
 * registry here serves and which needs the Amazon Appstore on the device. It answers unpaid:
 * a purchase fails, and the purchase updates hold no receipts unless code among the tests has
 * added some to the package-visible list receipts. Answers reach the registered listener on the
 * main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.List;

public class PurchasingService {

    /** What the account owns; filled only by tests. */
    static final List<Receipt> receipts = new ArrayList<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void enablePendingPurchases() {
    }

    public static void purchase(String sku) {
        mainHandler.post(() -> {
            if (listener != null) listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> owned;
        synchronized (receipts) {
            owned = new ArrayList<>(receipts);
        }
        mainHandler.post(() -> {
            if (listener != null) listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, owned));
        });
    }
}
