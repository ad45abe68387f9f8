/*
 * Robolectric tests for BillingClientLifecycle. Each test clears the singleton, starts the game
 * through Engine, stocks the store with BillingClient.addProduct, and completes flows with
 * BillingClient.payFlowInProgress. Work posted to the main looper runs only when a test idles it,
 * so every step idles it. Results are checked against the native calls Engine records as text.
 */
package com.lanmerix.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lanmerix.android.ew6.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private BillingClientLifecycle billing;

    @Before
    public void startGame() throws Exception {
        // The instance is made once per process, when the game's activity first starts.
        for (String name : Arrays.asList("INSTANCE", "RECONNECT_TIMES")) {
            Field field = BillingClientLifecycle.class.getDeclaredField(name);
            field.setAccessible(true);
            // Without this reset, getInstance would hand back the previous test's instance along
            // with its retry count.
            field.set(null, name.equals("INSTANCE") ? null : 0);
        }
        Engine.startGame();
        billing = BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the flow for id, pays it when paid is set, and lets the billing sheet close. */
    private void pay(int id, boolean paid) {
        billing.pay(id);
        // Runs the queued launch so that the flow is open before payFlowInProgress completes it.
        shadowOf(Looper.getMainLooper()).idle();
        if (paid) {
            BillingClient.payFlowInProgress();
        }
        idleFor(1000);
    }

    /** The result of each purchase result the engine got for id, in order. */
    private static List<String> results(int id) {
        List<String> results = new ArrayList<>();
        for (String call : Engine.calls("nativeGooglePurchaseFinished(")) {
            // A call reads like "nativeGooglePurchaseFinished(0, 4, json, sig)"; splitting after
            // '(' on ", " puts the result first and the product id second, and later pieces are
            // ignored.
            String[] args = call.substring(call.indexOf('(') + 1).split(", ");
            if (args[1].equals(String.valueOf(id))) {
                results.add(args[0]);
            }
        }
        return results;
    }

    @Test
    public void pricesReachTheEngine() {
        BillingClient.addProduct("ew6_1000medals", "$4.99");
        BillingClient.addProduct("ew6_pass", "$9.99");
        billing.querySkuDetails();
        shadowOf(Looper.getMainLooper()).idle();
        // Ids 5 and 17 are the products whose SKUs were added above.
        List<String> prices = Engine.await("nativeSetProductPrice(", 2);
        assertTrue(prices.toString(), prices.contains("nativeSetProductPrice(5, $4.99)"));
        assertTrue(prices.toString(), prices.contains("nativeSetProductPrice(17, $9.99)"));
    }

    @Test
    public void paidFlowReportsSuccessWithThePurchase() {
        BillingClient.addProduct("ew6_128medals", "$0.99");
        pay(4, true);
        String call = Engine.await("nativeGooglePurchaseFinished(0, 4, ", 1).get(0);
        assertTrue(call, call.contains("\"productId\":\"ew6_128medals\""));
    }

    @Test
    public void unpaidFlowReportsCancel() {
        BillingClient.addProduct("ew6_3500medals", "$14.99");
        pay(6, false);
        // A cancel reports -1 with an empty json and signature.
        assertEquals(Arrays.asList("nativeGooglePurchaseFinished(-1, 6, , )"),
                Engine.await("nativeGooglePurchaseFinished(-1, 6", 1));
    }

    @Test
    public void productTheStoreLacksReportsFailure() {
        // No product was added, so the store has no SKU for id 7 and the result is 1.
        pay(7, false);
        assertEquals(Arrays.asList("nativeGooglePurchaseFinished(1, 7, , )"),
                Engine.await("nativeGooglePurchaseFinished(1, 7", 1));
    }

    @Test
    public void ownedProductReportsFailureThenTheOwnedPurchase() {
        BillingClient.addProduct("ew6_general_1", "$1.99");
        pay(1, true);
        pay(1, true);
        Engine.await("nativeGooglePurchaseFinished(0, 1, ", 2);
        // Three results in order: 0 for the first buy, then 1 for the repeat buy of an owned
        // product, then 0 again carrying the owned purchase.
        assertEquals(Arrays.asList("0", "1", "0"), results(1));
    }

    @Test
    public void handlePurchaseAcknowledgesNonExpendablesAndConsumesTheRest() {
        BillingClient.addProduct("ew6_general_2", "$1.99");
        BillingClient.addProduct("ew6_item_18", "$0.99");
        pay(2, true);
        pay(18, true);
        billing.handlePurchase(2);
        billing.handlePurchase(18);
        shadowOf(Looper.getMainLooper()).idle();
        billing.queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> owned = new ArrayList<>();
        for (Purchase purchase : billing.purchases.getValue()) {
            owned.add(purchase.getProducts().get(0) + (purchase.isAcknowledged() ? " acknowledged" : ""));
        }
        assertTrue(owned.toString(), owned.contains("ew6_general_2 acknowledged"));
        assertTrue(owned.toString(), !owned.contains("ew6_item_18"));
    }

    @Test
    public void productIdsMapToSkus() {
        assertEquals("ew6_general_1", billing.GetSku(1));
        assertEquals("ew6_slot_12", billing.GetSku(11));
        // Id 12 maps to the text "null" both ways, id 0 to an empty SKU, and an unknown SKU to 0.
        assertEquals("null", billing.GetSku(12));
        assertEquals("ew6_pack_1", billing.GetSku(15));
        assertEquals("ew6_item_35", billing.GetSku(35));
        assertEquals("", billing.GetSku(0));
        assertEquals(17, billing.GetId("ew6_pass"));
        assertEquals(12, billing.GetId("null"));
        assertEquals(0, billing.GetId("ew6_unknown"));
    }

    @Test
    public void disconnectsRetryWithDoublingDelaysUpToTheLimit() {
        billing.destroy();
        for (int i = 0; i < 5; i++) {
            billing.onBillingServiceDisconnected();
        }
        int before = setupsFinished();
        // Setups finish at 1, 2, 4 and 8 seconds, so the gaps are 1, 1, 2 and 4 seconds; five
        // disconnects give only four retries.
        int[] expected = {0, 1, 2, 2, 3, 3, 3, 3, 4};
        for (int second = 0; second <= 8; second++) {
            assertEquals("after " + second + " s", expected[second], setupsFinished() - before);
            idleFor(1000);
        }
        idleFor(60 * 60 * 1000);
        // An hour later the count is still 4, so the retries stop at that limit.
        assertEquals(4, setupsFinished() - before);
    }

    private static int setupsFinished() {
        // Counts the successful setups logged under the lifecycle's tag.
        return (int) ShadowLog.getLogsForTag("BillingLifecycle").stream()
                .filter(l -> l.msg.startsWith("onBillingSetupFinished: 0")).count();
    }
}
