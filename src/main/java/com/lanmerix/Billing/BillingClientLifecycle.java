/*
 * Bridges Google Play Billing and the game. The game names products by integer ids, and these map
 * to store product-id strings by position in LIST_OF_SKUS; every outcome goes back through
 * GameActivity.GooglePurchaseFinished with a result code, the integer id and, for successes, the
 * purchase JSON and signature. When this object is registered as a lifecycle observer, ON_CREATE
 * and ON_DESTROY open and close the BillingClient, and this object receives its purchase and
 * connection callbacks. querySkuDetails caches product details and sends prices to native code;
 * pay launches the purchase flow from that cache or from a one-product query, and handlePurchase
 * later acknowledges or consumes what was bought.
 */
package com.lanmerix.Billing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.ecNativeLib;
import com.lanmerix.lib.ecLogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Result codes passed as the first argument of GooglePurchaseFinished: success 0 goes with
     * purchase JSON and signature, while cancel -1 and failure 1 go with empty strings.
     */
    private static final int  PURCHASE_RESULT_UNKNOWN = -2;
    private static final int  PURCHASE_RESULT_CANCEL = -1;
    private static final int  PURCHASE_RESULT_SUCCESS = 0;
    private static final int  PURCHASE_RESULT_FAILED = 1;
    /**
     * Store product ids; their position in LIST_OF_SKUS, not their order here, sets the integer id
     * the game uses.
     */
    private static final String SKU_General_1 = "ew6_general_1";
    private static final String SKU_General_2 = "ew6_general_2";
    private static final String SKU_General_3 = "ew6_general_3";
    private static final String SKU_128medals = "ew6_128medals";
    private static final String SKU_1000medals = "ew6_1000medals";
    private static final String SKU_3500medals = "ew6_3500medals";
    private static final String SKU_10000medals = "ew6_10000medals";
    private static final String SKU_SLOT_9 = "ew6_slot_9";
    private static final String SKU_SLOT_10 = "ew6_slot_10";
    private static final String SKU_SLOT_11 = "ew6_slot_11";
    private static final String SKU_SLOT_12 = "ew6_slot_12";
    private static final String SKU_PACK_1 = "ew6_pack_1";
    private static final String SKU_PACK_2 = "ew6_pack_2";
    private static final String SKU_PASS = "ew6_pass";
    private static final String SKU_ITEM_18 = "ew6_item_18";
    private static final String SKU_ITEM_19 = "ew6_item_19";
    private static final String SKU_ITEM_20 = "ew6_item_20";
    private static final String SKU_ITEM_21 = "ew6_item_21";
    private static final String SKU_ITEM_22 = "ew6_item_22";
    private static final String SKU_ITEM_23 = "ew6_item_23";
    private static final String SKU_ITEM_24 = "ew6_item_24";
    private static final String SKU_ITEM_25 = "ew6_item_25";
    private static final String SKU_ITEM_26 = "ew6_item_26";
    private static final String SKU_ITEM_27 = "ew6_item_27";
    private static final String SKU_ITEM_28 = "ew6_item_28";
    private static final String SKU_ITEM_29 = "ew6_item_29";
    private static final String SKU_ITEM_30 = "ew6_item_30";
    private static final String SKU_ITEM_31 = "ew6_item_31";
    private static final String SKU_ITEM_32 = "ew6_item_32";
    private static final String SKU_ITEM_33 = "ew6_item_33";
    private static final String SKU_ITEM_34 = "ew6_item_34";
    private static final String SKU_ITEM_35 = "ew6_item_35";


    // Product id n maps to entry n-1; "null" entries are unused ids
    private static final List<String> LIST_OF_SKUS = Collections.unmodifiableList(new ArrayList<String>() {
        {
            // Entry index 0, so this product has id 1 and GetSku(1) returns ew6_general_1.
            add(SKU_General_1);
            add(SKU_General_2);
            add(SKU_General_3);
            add(SKU_128medals);
            add(SKU_1000medals);
            add(SKU_3500medals);
            add(SKU_10000medals);
            add(SKU_SLOT_9);
            add(SKU_SLOT_10);
            add(SKU_SLOT_11);
            add(SKU_SLOT_12);
            // These placeholders hold ids 12 to 14, so later products keep fixed ids: ew6_pack_1
            // is entry 14 and therefore id 15, ew6_pass is id 17, and from ew6_item_18 to
            // ew6_item_35 each item's id equals its numeric suffix.
            add("null");
            add("null");
            add("null");
            add(SKU_PACK_1);
            add(SKU_PACK_2);
            add(SKU_PASS);
            add(SKU_ITEM_18);
            add(SKU_ITEM_19);
            add(SKU_ITEM_20);
            add(SKU_ITEM_21);
            add(SKU_ITEM_22);
            add(SKU_ITEM_23);
            add(SKU_ITEM_24);
            add(SKU_ITEM_25);
            add(SKU_ITEM_26);
            add(SKU_ITEM_27);
            add(SKU_ITEM_28);
            add(SKU_ITEM_29);
            add(SKU_ITEM_30);
            add(SKU_ITEM_31);
            add(SKU_ITEM_32);
            add(SKU_ITEM_33);
            add(SKU_ITEM_34);
            add(SKU_ITEM_35);

        }
    });

    /**
     * Products that handlePurchase acknowledges instead of consuming, so they stay owned; every
     * other product is consumed. IsNonexpendable matches a purchase's first product id against
     * this list.
     */
    private static final List<String> LIST_OF_NONEXPENDABLE_SKUS = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add(SKU_General_1);
            add(SKU_General_2);
            add(SKU_General_3);
            add(SKU_SLOT_9);
            add(SKU_SLOT_10);
            add(SKU_SLOT_11);
            add(SKU_SLOT_12);

        }
    });


    /**
     * Maps a game id to a store product id: id n returns entry n-1, so GetSku(15) gives
     * ew6_pack_1. Zero or negative ids give an empty string, which matches no product; ids above
     * 35 make List.get throw IndexOutOfBoundsException; ids 12 to 14 return the literal "null".
     */
    public String GetSku(int i)
    {
        String sku = "";
        if(i>0)
            sku = LIST_OF_SKUS.get(i-1);

        return sku;
    }

    /**
     * Reverses GetSku by a linear search over ids 1 to 35 and returns the first match, so
     * ew6_item_18 gives 18, while an unknown product id gives 0. The argument must not be null,
     * since equals is called on it.
     */
    public int GetId(String sku)
    {
        for (int i = 1; i <= LIST_OF_SKUS.size(); i++)
        {
            if(sku.equals(GetSku(i)))
                return i;
        }
        return 0;
    }


    private static final String TAG = "BillingLifecycle";

    /**
     * Four hours: 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private static final long SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L;

    /**
     * The reconnect delay starts at 1 s and doubles per retry, up to the 15-minute cap of 900,000
     * ms.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    /**
     * RECONNECT_TIMES is static, so one retry count is shared by every instance and lasts for the
     * life of the process; onBillingServiceDisconnected retries only while it is at most
     * RECONNECT_MAX_TIMES.
     */
    private static final int RECONNECT_MAX_TIMES = 3;
    private static int RECONNECT_TIMES = 0;

    private Application app;

    /**
     * volatile, so the unsynchronized first check in getInstance sees a fully built object from
     * any thread.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    private BillingClient billingClient;
    /**
     * A successful querySkuDetails response fills this and pay reads it; while it is null, pay
     * queries only the one product it needs.
     */
    List<ProductDetails> m_productDetailsList;
    /**
     * Captured once when this object is built; every result report and every launchBillingFlow
     * call goes to this activity.
     */
    EW6Activity GameActivity = EW6Activity.GetGameActivity();

    /**
     * Id of the last product passed to pay. onPurchasesUpdated uses it for cancel and failure
     * reports, because those results carry no purchase to read an id from.
     */
    private static int m_productid = 0;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * processPurchases posts the same list here and to purchases, including null when a query
     * returns none.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();

    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    public MutableLiveData<Map<String, ProductDetails>> skusWithProductDetails = new MutableLiveData<>();

    /**
     * Delayed reconnect attempts run on the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Returns the shared instance and builds it with the given Application on first use; later
     * calls ignore their argument. The second null check inside the synchronized block stops two
     * threads from both constructing it.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Only stores the Application; no billing client exists until create runs.
     */
    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Builds the client with this object as purchase listener, with pending one-time purchases
     * enabled and the library's automatic service reconnection turned on. It then starts the
     * connection, and this object receives the setup and disconnect callbacks.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        PendingPurchasesParams pendingPurchasesParams =
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * create must have run first, since billingClient is dereferenced here. The connection is
     * ended only when the client reports ready; a client that never connected is left as it is.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Called when startConnection completes. A successful setup puts the reconnect delay back to 1
     * s but leaves RECONNECT_TIMES as it is; a failed setup is only logged.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        }
    }

    /**
     * The count is checked before retry increments it, so values 0 to 3 all pass. This allows four
     * scheduled retries across the process, each only while the client is not ready.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        if (!billingClient.isReady() && RECONNECT_TIMES<=RECONNECT_MAX_TIMES) {
            Log.d(TAG, "BillingClient: Start connection...");
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Posts startConnection after the current delay, then stores a doubled delay for the next
     * attempt.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        RECONNECT_TIMES++;
        // The delay is read here before the next line doubles it, so the first retry waits 1 s,
        // then 2 s, 4 s and 8 s.
        handler.postDelayed(() -> billingClient.startConnection(BillingClientLifecycle.this),
                reconnectMilliseconds);
        // Math.min clamps the delay: doubling from 1 s passes the cap on the tenth doubling
        // (1,024,000 ms), which is held at 900,000 ms.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Receives results of purchase flows started by launchBillingFlow. An OK result with a list
     * reports each purchase as success through processPurchases; USER_CANCELED reports -1, and
     * ITEM_ALREADY_OWNED and every other code report 1, all under m_productid. An OK result with a
     * null list falls through to the final failure branch.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        Log.d(TAG, "onPurchasesUpdated: responseCode:" + billingResult.getResponseCode() + ",debugMessage:" + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            processPurchases(purchases);

        } else if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED){
            GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL,m_productid,"","");
        }else if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Report failure, then re-query the owned purchases
            GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, m_productid, "", "");
            // queryPurchases then reports every owned INAPP purchase as success, including the one
            // that was already owned.
            queryPurchases();
        } else {
            GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED,m_productid,"","");
        }
    }

    /**
     * Log the number of purchases that are acknowledged and not acknowledged.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    /***************************
     * skuDetails Query *
     ***************************/

    /**
     * Queries the {@link ProductDetails} of all known products and passes each price to the native side.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Placeholder entries are skipped, so 32 of the 35 entries are requested, all as one-time
        // (INAPP) products.
        for (String item : LIST_OF_SKUS) {
            if("null".equals(item)){
                continue;
            }
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(item)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
            products.add(product);
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();
        Log.i(TAG, "queryProductDetailsAsync");

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                // The cache is replaced only on an OK response with a list, so a failure keeps any
                // earlier list. A product the store does not return is simply absent from the
                // cache.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    m_productDetailsList = productDetailsList;
                    for (ProductDetails productDetails : productDetailsList) {
                        // Each product has its own try, so an exception skips only that product
                        // and the loop goes on.
                        try {
                            // Maps back to the game id, for example ew6_slot_9 to 8, and the price
                            // is stored natively under that id.
                            int productid = GetId(productDetails.getProductId());
                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                            // Products without a one-time offer send no price.
                            if (oneTimePurchaseOfferDetails != null) {

                                final String ProductPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                                ecLogUtil.ecLogInfo(TAG, "Item[" + productid + "]:" + ProductPrice);
                                // The native price setter runs through
                                // GameActivity.mGLView.queueEvent instead of directly in the
                                // billing callback; the runnable captures this product's productid
                                // and ProductPrice.
                                GameActivity.mGLView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        ecNativeLib.nativeSetProductPrice(productid, ProductPrice);
                                    }
                                });
                            }
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };
        // Returns at once and the listener runs when the store answers, so pay may be called
        // before the cache is filled and then takes its query path.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /***************************
     * Make a Purchase *
     ***************************/

    /**
     * Start the purchase flow for a product.
     *
     * @param id product id
     */
    public void pay(int id) {
        // The id is stored before any lookup, so later onPurchasesUpdated reports refer to it.
        String item = GetSku(id);
        m_productid = id;
        // With a cache, a flow is launched for each cached entry whose product id matches. An id
        // that is not in the cache, such as 0 or a placeholder id, starts no flow and reports
        // nothing.
        if(m_productDetailsList!=null)
        {
            for (ProductDetails productDetails : m_productDetailsList)
            {
                if(productDetails.getProductId().equals(item))
                {
                    String productId = productDetails.getProductId();
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    String ProductPrice = "";
                    if(oneTimePurchaseOfferDetails!=null)
                        ProductPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                    String returnStr = String.format("Sku=%s,price=%s", productId, ProductPrice);
                    Log.i(TAG, returnStr);

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    // A non-OK code means the purchase screen did not open, so failure is reported
                    // at once. OK only means it opened, and the outcome arrives later in
                    // onPurchasesUpdated.
                    BillingResult billingResult = billingClient.launchBillingFlow(GameActivity, billingFlowParams);
                    int responseCode = billingResult.getResponseCode();
                    if(responseCode == BillingClient.BillingResponseCode.OK)
                    {
                        Log.i(TAG, "成功启动google支付");
                    }
                    else
                    {
                        Log.i(TAG, "LaunchBillingFlow Fail,code="+responseCode);
                        GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED,id,"","");
                    }
                }
            }
        }else {
            // Without a cache, only this product is queried and the flow starts in the listener
            // once its details arrive; the result is not written to m_productDetailsList.
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products).build();
            // Create a ProductDetailsResponseListener
            ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                     @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (productDetailsList != null && productDetailsList.size() > 0) {
                            Log.i(TAG, "queryProductDetailsAsync=getResponseCode==" + billingResult.getResponseCode() + ",productDetailsList.size=" + productDetailsList.size());
                            // Only one product was requested; each product that comes back starts
                            // its own flow.
                            for (ProductDetails productDetails : productDetailsList) {
                                String productId = productDetails.getProductId();
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                String ProductPrice = "";
                                if (oneTimePurchaseOfferDetails != null)
                                    ProductPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                                // The id comes from the returned product, so failures inside the
                                // loop are reported under it, while the empty and error branches
                                // below use the id passed to pay.
                                int productid = GetId(productId);
                                String returnStr = String.format("Sku=%s,price=%s", productId, ProductPrice);
                                Log.i(TAG, returnStr);

                                //只有通过查询返回商品详情后，才可进入支付环节

                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList2 = new ArrayList<>();
                                productDetailsParamsList2.add(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                );
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList2)
                                        .build();
                                BillingResult billingResult2 = billingClient.launchBillingFlow(GameActivity, billingFlowParams);
                                int responseCode = billingResult2.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    Log.i(TAG, "成功启动google支付");
                                } else {
                                    Log.i(TAG, "LaunchBillingFlow Fail,code=" + responseCode);
                                    GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, productid, "", "");
                                }
                            }
                        } else {
                            // An OK answer with no details, for example for a product id the store
                            // does not return, is reported as failure.
                            Log.i(TAG, "productDetailsList is empty.");
                            GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, id, "", "");
                        }
                    } else {
                        Log.i(TAG, "Get ProductDetails Failed,Msg=" + billingResult.getDebugMessage());
                        GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, id, "", "");
                    }

                }
            };

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);

        }
    }

    /***************************
     * Purchases Query *
     ***************************/

    /**
     * Query Google Play Billing for existing purchases.
     */
    public void queryPurchases() {
        // Not being ready is only logged; the query is still issued.
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Only INAPP purchases are queried, and the returned list goes to processPurchases, which
        // reports each entry as success.
        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                 List<Purchase> purchases) {
                processPurchases(purchases);
            }
        });

    }

    /**
     * Report each purchase to the game and post the list to the live data.
     *
     * @param purchasesList New list of purchases.
     */
    private void processPurchases(List<Purchase> purchasesList) {

        // Each purchase is reported under the id of its first product, so a purchase with several
        // products counts as the first; an unknown product id is reported as 0.
        if (null != purchasesList) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
            for (Purchase purchase : purchasesList)
            {
                int productid = GetId(purchase.getProducts().get(0));
                String pureche = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_SUCCESS,productid,pureche,signature);
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // isUnchangedPurchaseList returns false, so the list, including null, is posted on every
        // call and the early return is never taken.
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        purchaseUpdateEvent.postValue(purchasesList);
        this.purchases.postValue(purchasesList);
        if (null != purchasesList) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Finishes owned purchases for one game id. It queries current INAPP purchases and keeps those
     * whose first product maps to id and whose state is PURCHASED. Non-consumable ones are
     * acknowledged if not yet acknowledged, and every other matching purchase is consumed. The
     * acknowledge and consume results are only logged; nothing is reported to the game from here.
     */
    public void handlePurchase(int id) {

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                 List<Purchase> purchases) {

                if (null != purchases) {
                    Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
                    for (Purchase purchase : purchases) {
                        List<String> strlist = purchase.getProducts();
                        int productid = GetId(strlist.get(0));
                        // Purchases of other ids are skipped, so only the requested product is
                        // finished.
                        if(productid != id)
                            continue;

                        if (purchase == null) {
                            return; //error
                        }
                        // Pending purchases are left untouched for a later call.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        if(IsNonexpendable(purchase)) {
                            // Non-consumables that are already acknowledged need nothing more.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            Log.d(TAG, "onAcknowledgePurchaseResponse");
                                        }
                                    }
                                };
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            }
                        }
                        else
                        {
                            // Consuming ends ownership, so the same consumable, such as
                            // ew6_1000medals, can be bought again.
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            ConsumeResponseListener listener = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        Log.d(TAG, "onConsumeResponse");
                                    }
                                }
                            };
                            billingClient.consumeAsync(consumeParams, listener);
                        }
                    }
                }
            }
        });
    }

    /**
     * True when the purchase's first product id is in LIST_OF_NONEXPENDABLE_SKUS, so ew6_slot_10
     * gives true and ew6_128medals gives false; any later products in the purchase are not
     * checked.
     */
    public boolean IsNonexpendable(Purchase p)
    {
        String pureche = p.getProducts().get(0);
        for (int i = 1; i <= LIST_OF_NONEXPENDABLE_SKUS.size(); i++) {
            if(pureche.equals(LIST_OF_NONEXPENDABLE_SKUS.get(i-1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always reports the purchase list as changed.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {

        return false;
    }

}
