// Stand-in for Google Play Billing 3's SkuDetailsParams (outside code that can't be had here): the skus and type to query.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> mSkus;
        private String mType;

        public Builder setSkusList(List<String> skus) {
            mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
