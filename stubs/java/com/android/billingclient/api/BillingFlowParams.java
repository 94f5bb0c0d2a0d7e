// Stand-in for Play Billing's purchase flow parameters (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> products;
    final String accountId, profileId;

    private BillingFlowParams(List<ProductDetailsParams> products, String accountId, String profileId) {
        this.products = products;
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<ProductDetailsParams> products = new ArrayList<>();
        private String accountId, profileId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            this.products.addAll(products);
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        /**
         * Builds even with no products; Play Billing's build throws IllegalArgumentException for
         * an empty product list.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(products, accountId, profileId);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /**
             * Null details pass here; Play Billing's build throws when none were set.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
