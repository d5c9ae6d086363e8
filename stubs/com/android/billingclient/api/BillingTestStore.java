// Test hook of the Google Play Billing stand-in (not part of the real library), written for this
// project. Empty unless a test fills it, so the stand-in answers unpaid; nothing in the app calls it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The products the stand-in store offers and the purchases it holds as owned. Static, so a test
 * clears it when it is done.
 */
public final class BillingTestStore {
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> inappPurchases = new ArrayList<>();
    private static final List<Purchase> subsPurchases = new ArrayList<>();

    private BillingTestStore() {
    }

    /**
     * Offers a product: its details are returned by querySkuDetailsAsync and launchBillingFlow buys it.
     */
    public static synchronized void addProduct(String sku, String skuType, long priceAmountMicros, String priceCurrencyCode) {
        products.add(new SkuDetails(sku, skuType, priceAmountMicros, priceCurrencyCode));
    }

    /**
     * Marks a product as owned: queryPurchasesAsync of its type returns it. The stand-in client
     * also calls this when launchBillingFlow buys an offered product.
     */
    public static synchronized Purchase addPurchase(String sku, String skuType) {
        Purchase purchase = new Purchase(sku);
        owned(skuType).add(purchase);
        return purchase;
    }

    /**
     * Empties the store: no products and no purchases.
     */
    public static synchronized void clear() {
        products.clear();
        inappPurchases.clear();
        subsPurchases.clear();
    }

    static synchronized boolean offers(String sku, String skuType) {
        for (SkuDetails details : products) {
            if (details.getSku().equals(sku) && details.getType().equals(skuType)) {
                return true;
            }
        }
        return false;
    }

    static synchronized List<SkuDetails> products(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (details.getType().equals(skuType) && skus != null && skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized List<Purchase> purchases(String skuType) {
        return new ArrayList<>(owned(skuType));
    }

    private static List<Purchase> owned(String skuType) {
        return BillingClient.SkuType.SUBS.equals(skuType) ? subsPurchases : inappPurchases;
    }
}
