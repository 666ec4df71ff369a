// Stand-in for the Google Play Billing Library, which no registry serves: nothing is ever bought.
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The setters drop their values, unlike Play's builder.
     */
    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
