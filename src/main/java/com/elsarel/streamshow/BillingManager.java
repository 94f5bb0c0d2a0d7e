/*
 * Tracks whether the ad-removal in-app product is owned and starts its purchase through the
 * billing library. One shared instance starts connecting when it is created. After setup succeeds,
 * a purchase-history reply marks it connected and calls refreshPurchases. That method checks each
 * owned purchase's signature, then either trusts the stored "p_p" preference or acknowledges the
 * purchase. Acknowledgement replies set the in-memory flag and the preference. The paths end in
 * reloadCurrentBanner, which clears the preference when the flag is false and asks MainActivity to
 * rebuild its banner. requestPurchase starts the billing flow only when no purchase exists yet.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, PurchaseHistoryResponseListener {

    private final BillingClient billingClient;
    private boolean connected;
    private boolean adProductPurchased;

    private static Activity activity;
    private static BillingManager sInstance;

    /**
     * Every call replaces the static activity, even when the instance already exists, so later
     * toasts, preference reads and billing flows use the latest caller's activity.
     */
    static synchronized BillingManager getInstance(Activity activity) {
        BillingManager.activity = activity;
        if (sInstance == null) {
            sInstance = new BillingManager(activity);
        }
        return sInstance;
    }

    /**
     * Clearing sInstance makes the next getInstance build a new client and connect again.
     */
    void disconnect() {
        billingClient.endConnection();
        sInstance = null;
    }

    boolean isConnected() {
        return connected;
    }

    boolean isAdProductPurchased() {
        return adProductPurchased;
    }

    /**
     * Instances come only from getInstance. Connecting starts at once, but connected stays false
     * until the history reply arrives.
     */
    private BillingManager(final Activity activity) {
        billingClient = BillingClient.newBuilder(activity.getApplicationContext()).setListener(this).enablePendingPurchases().build();
        adProductPurchased = false;
        connected = false;
        connect();
    }

    /**
     * Does nothing until the first history reply, the only place that sets connected.
     */
    void refreshPurchases() {
        if (!connected)
            return;

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, refreshPurchaseListener);
    }

    PurchasesResponseListener refreshPurchaseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
            // Cleared only when an acknowledgement is sent, because the reply to it reloads the
            // banner on its own.
            boolean notPurchased = true;
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!isPurchaseValid(purchase))
                        continue;
                    List<String> purchaseProducts = purchase.getProducts();
                    for (String productId : purchaseProducts) {
                        if (productId.equals("com.elsarel.streamshow.adremoval")) {
                            // If the preference already records ownership, only the flag is set
                            // and notPurchased stays true. Example: a valid owned purchase with
                            // "p_p" true gives adProductPurchased true, and the final reload then
                            // keeps the preference and refreshes the banner.
                            if (isPurchased()) {
                                adProductPurchased = true;
                                continue;
                            }
                            // Without the stored preference the purchase is acknowledged, and
                            // onAcknowledgePurchaseResponse sets the flag and the preference.
                            acknowledgePurchase(purchase.getPurchaseToken());
                            notPurchased = false;
                        }
                    }
                }
            }
            // Also reached when no valid purchase exists. The flag is then false, so
            // reloadCurrentBanner removes any stored preference.
            if (notPurchased) {
                reloadCurrentBanner();
            }
        }
    };

    /**
     * Whatever the consume result, clears the in-memory flag and reloads the banner, which also
     * removes the stored preference.
     */
    private void consumeTestPurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            adProductPurchased = false;
            reloadCurrentBanner();
        });
    }

    private void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }

    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any other response code leaves connected false, and nothing retries here.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    QueryPurchaseHistoryParams historyParams = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    // The history reply serves only as a readiness signal:
                    // onPurchaseHistoryResponse ignores its records and sets connected.
                    billingClient.queryPurchaseHistoryAsync(historyParams, sInstance);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect right away
                connected = false;
                // The new connection goes through the history query again before connected returns
                // to true.
                connect();
            }
        });
    }

    /**
     * Existing purchases are checked before any flow, so an owned or pending product does not
     * start a second purchase.
     */
    void requestPurchase() {
        if (!connected)
            return;

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, requestPurchasesResponseListener);
    }

    PurchasesResponseListener requestPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
            // Only the first returned purchase is examined. A purchased one, or a pending one that
            // fails the signature check, leads to no action.
            if (list.size() > 0) {
                Purchase purchase = list.get(0);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    if (!isPurchaseValid(purchase))
                        return;
                    Toast.makeText(activity, R.string.purchase_pending, Toast.LENGTH_LONG).show();
                }
            } else {
                //query product details and make purchase
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                // Requests details of the single ad-removal product;
                // productDetailsResponseListener starts the flow.
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("com.elsarel.streamshow.adremoval").setProductType(BillingClient.ProductType.INAPP).build());
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
            }
        }
    };

    ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
            // An empty details list launches nothing and shows no message.
            if (!list.isEmpty()) {
                BillingFlowParams.ProductDetailsParams productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(list.get(0)).build();
                List<BillingFlowParams.ProductDetailsParams> productDetailsParameters = new ArrayList<>();
                productDetailsParameters.add(productDetailsParamsList);
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParameters).setObfuscatedAccountId("emailHash").setObfuscatedProfileId("proxyHash").build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        }
    };

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Failed or cancelled flows, and an OK reply with a null list, are ignored.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!isPurchaseValid(purchase))
                return;
            // Purchases that are already acknowledged are left alone, and this path does not set
            // the flag for them.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // Example: OK sets the flag and stores "p_p" true, and the reload keeps it. Any other code
        // leaves the flag unchanged, and if it is false the reload removes the preference.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            adProductPurchased = true;
            setPrefPurchased(true);
        }
        reloadCurrentBanner();
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        connected = true;
        refreshPurchases();
    }

    /**
     * The "p_p" preference keeps ownership across launches and reads false when it was never
     * stored.
     */
    private boolean isPurchased() {
        return AppHelper.loadSharedPref(activity.getApplicationContext(), "p_p", false);
    }

    /**
     * Writes only on a change: removes the key when going from true to false, saves true when
     * going from false to true.
     */
    private void setPrefPurchased(boolean purchased) {
        boolean oldValue = isPurchased();
        if (!purchased && oldValue) {
            AppHelper.removeSharedPref(activity.getApplicationContext(), "p_p");
        }
        if (purchased && !oldValue) {
            AppHelper.saveSharedPref(activity.getApplicationContext(), "p_p", true);
        }
    }

    /**
     * Only a MainActivity gets its banner reloaded; the preference update happens for any
     * activity.
     */
    private void reloadCurrentBanner() {
        if (!adProductPurchased)
            setPrefPurchased(false);
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).loadBannerUI();
        }
    }

    /**
     * Checks the Base64 signature as SHA1withRSA over the bytes of the original JSON, using the
     * key decoded from P. Any exception leaves the result false.
     */
    private boolean isPurchaseValid(Purchase purchase) {
        boolean validPurchase = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            byte[] sigDecoded = Base64.decode(P, Base64.DEFAULT);
            X509EncodedKeySpec pubKey = new X509EncodedKeySpec(sigDecoded);
            KeyFactory priv = KeyFactory.getInstance("RSA");
            sig.initVerify(priv.generatePublic(pubKey));
            sig.update(purchase.getOriginalJson().getBytes());
            validPurchase = sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
        }
        return validPurchase;
    }

    // base64 encoded public key used to verify purchase signatures
    private static final String P = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqBjxe824+LRmvCxCcZ+4TMiNgpRplSWw/nVY70FqA8iQC2XYpURwRlSkoIaYzRfHDt32HS/hmOSHmtbq8G4uhwDy98hAgW8W0dUuUO8EaJOfP2vCL+SwpYQwCz5xFKCqIXfClbWP21N1BlU9uzDGwZ4ypHvBckJsQSTG8E4ut/ODoLAfrH/3oieLtIDYY8O1qG4HMmpiX1dCOK14bRdcAfsteKEBd4IfMGOTWGdhhSzbYMOu4TkyitnTot0pgBrSX9NY0zW0jr+Rrhk791fQGAJAzMrDcyip9nEAy3RH+ZMzkMC+TDsyn6nRWkiWRJTn1COyT72FxcrwAtLNhzgZ6wIDAQAB";
}
