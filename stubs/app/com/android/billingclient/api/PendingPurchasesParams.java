/* Stand-in for the Google Play Billing library (com.android.billingclient:billing), which needs the
 * Play Store on the device: only the members this game calls. See BillingClient for the store. */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * This is ignored here, whereas the library records that pending one-time purchases are
         * accepted.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
