package unnamed;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the store's BillingClient for the remove-ads screen. Connecting starts at once; when it
 * is done the product details and the purchases of both types are queried and handed to the
 * listener. A purchase flow can be launched only for a product whose details have arrived.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * The lifetime purchase is the only one-time product; the two plans are subscriptions.
     */
    private static final List<String> INAPP_SKUS = Arrays.asList("remove_ads");
    private static final List<String> SUBS_SKUS = Arrays.asList("one_month", "one_year");

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;

    /**
     * Details that have arrived, by type and product id. Filled and read on the main thread.
     */
    private final Map<ProductType, Map<String, SkuDetails>> skuDetails = new EnumMap<>(ProductType.class);

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    querySkuDetails(ProductType.INAPP, INAPP_SKUS);
                    querySkuDetails(ProductType.SUBS, SUBS_SKUS);
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private static String skuType(ProductType type) {
        return type == ProductType.SUBS ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    private void querySkuDetails(final ProductType type, List<String> skus) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuType(type))
                .build();
        billingClient.querySkuDetailsAsync(params, (billingResult, detailsList) -> {
            if (billingResult.getResponseCode() != BillingResponseCode.OK || detailsList == null) {
                return;
            }
            for (SkuDetails details : detailsList) {
                Map<String, SkuDetails> byId = skuDetails.get(type);
                if (byId == null) {
                    byId = new HashMap<>();
                    skuDetails.put(type, byId);
                }
                byId.put(details.getSku(), details);
                listener.onSkuDetailsResponse(details, type);
            }
        });
    }

    /**
     * Queries the purchases held, one-time products and subscriptions each, and hands each type's
     * list to the listener. Used at connection and by the screen's restore.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            return;
        }
        for (final ProductType type : ProductType.values()) {
            billingClient.queryPurchasesAsync(skuType(type), (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    listener.onPurchasesQueried(type, purchases);
                }
            });
        }
    }

    /**
     * Opens the store's purchase screen for the product. Nothing happens while its details have
     * not arrived.
     */
    public void launchPurchaseFlow(String sku, ProductType type) {
        Map<String, SkuDetails> byId = skuDetails.get(type);
        SkuDetails details = byId == null ? null : byId.get(sku);
        if (details == null || !billingClient.isReady()) {
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            listener.onPurchaseSuccess(purchase);
        }
    }

    /**
     * Ends the connection. The manager is not used after this.
     */
    public void release() {
        billingClient.endConnection();
    }

    public interface BillingListener {
        void onSkuDetailsResponse(SkuDetails skuDetails, ProductType productType);

        void onPurchasesQueried(ProductType productType, List<Purchase> purchases);

        void onPurchaseSuccess(Purchase purchase);
    }
}
