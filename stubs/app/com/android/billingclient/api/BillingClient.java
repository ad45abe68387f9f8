/* Stand-in for the Google Play Billing library (com.android.billingclient:billing), which needs the
 * Play Store on the device: only the members this game calls.
 *
 * The store is this class's own: it holds no product and nobody pays until a test adds a product
 * (addProduct) or pays the billing flow in progress (payFlowInProgress). The flow's sheet stays
 * open for FLOW_MILLIS; a flow nobody pays in that time ends as cancelled. Listeners are answered on the main looper, as the real service does. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final long FLOW_MILLIS = 1000;
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paid = false;

    /** Test hook: the store sells productId at formattedPrice. */
    public static synchronized void addProduct(String productId, String formattedPrice) {
        prices.put(productId, formattedPrice);
    }

    /** Test hook: the user pays the billing flow in progress. */
    public static synchronized void payFlowInProgress() {
        paid = true;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here. The library's builder keeps it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored, and so is the reconnection switch below. Both only return the
         * builder.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the library, which binds to the Play Store service and can report a setup error, this
     * client becomes ready at once and always reports OK.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult result(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                String price = prices.get(product.productId);
                if (ready && price != null) {
                    found.add(new ProductDetails(product.productId, price));
                }
            }
        }
        final BillingResult billingResult = result(BillingResponseCode.OK);
        main.post(() -> responseListener.onProductDetailsResponse(billingResult, new QueryProductDetailsResult(found)));
    }

    /**
     * The activity is not used and no purchase screen opens, unlike the library, which shows the
     * Play Store purchase sheet.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        synchronized (BillingClient.class) {
            if (!ready || !prices.containsKey(productId)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            paid = false;
        }
        main.postDelayed(() -> finishFlow(productId), FLOW_MILLIS);
        return new BillingResult(BillingResponseCode.OK);
    }

    private void finishFlow(String productId) {
        int code;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (find(productId) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (paid) {
                Purchase purchase = new Purchase(productId);
                owned.add(purchase);
                purchases = Collections.singletonList(purchase);
                code = BillingResponseCode.OK;
            } else {
                code = BillingResponseCode.USER_CANCELED;
            }
            paid = false;
        }
        listener.onPurchasesUpdated(new BillingResult(code), purchases);
    }

    /** The owned purchase of a product id or with a purchase token. */
    private static Purchase find(String productIdOrToken) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().get(0).equals(productIdOrToken) || purchase.getPurchaseToken().equals(productIdOrToken)) {
                return purchase;
            }
        }
        return null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        final List<Purchase> list;
        synchronized (BillingClient.class) {
            list = ready ? new ArrayList<>(owned) : new ArrayList<>();
        }
        final BillingResult billingResult = result(BillingResponseCode.OK);
        main.post(() -> responseListener.onQueryPurchasesResponse(billingResult, list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            Purchase purchase = find(params.purchaseToken);
            if (ready && purchase != null) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult billingResult = result(code);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void consumeAsync(final ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            Purchase purchase = find(params.purchaseToken);
            if (ready && purchase != null) {
                owned.remove(purchase);
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult billingResult = result(code);
        main.post(() -> responseListener.onConsumeResponse(billingResult, params.purchaseToken));
    }
}
