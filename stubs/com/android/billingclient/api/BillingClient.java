// Stand-in for Google Play Billing's BillingClient: a small working client written for this project.
// No store is reached. It connects at once and answers unpaid (no products, no purchases); only
// what a test puts in BillingTestStore is offered or owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int CLOSED = 2;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    /**
     * Connects and reports an OK setup on the main thread, unless the client was ended first.
     */
    public void startConnection(final BillingClientStateListener listener) {
        deliver(() -> {
            state = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        state = CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK);
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Reports the purchases owned of the given type on the main thread.
     */
    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        if (!isReady()) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED),
                    Collections.<Purchase>emptyList());
            return;
        }
        final List<Purchase> purchases = BillingTestStore.purchases(skuType);
        deliver(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    /**
     * Reports the details of the asked products that the store offers, on the main thread.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        final List<SkuDetails> details = BillingTestStore.products(params.getSkuType(), params.getSkusList());
        deliver(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * Buys the product at once if the store offers it: the purchase becomes owned and is reported
     * to the PurchasesUpdatedListener as OK on the main thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        SkuDetails details = params.getSkuDetails();
        if (details == null || !BillingTestStore.offers(details.getSku(), details.getType())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final Purchase purchase = BillingTestStore.addPurchase(details.getSku(), details.getType());
        deliver(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }

    /**
     * Posts to the main thread; dropped once the client has been ended.
     */
    private void deliver(final Runnable answer) {
        mainHandler.post(() -> {
            if (state != CLOSED) {
                answer.run();
            }
        });
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }
}
