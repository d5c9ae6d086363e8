// Stand-in for Google Play Billing's Purchase, written for this project: the product bought.
// Made only by the stand-in store.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }
}
