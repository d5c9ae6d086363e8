/*
 * Screen for buying and restoring ad removal: a lifetime in-app product ("remove_ads") and two
 * subscriptions ("one_month", "one_year"). onCreate binds the views and shows the state already
 * stored in SubscriptionPrefs. Clicks go through purchaseSku to BillingManager, which reports back
 * through onSkuDetailsResponse (prices), onPurchasesQueried (restore) and onPurchaseSuccess (new
 * purchase). Each confirmed purchase is written to the prefs on an io-scheduler thread, and
 * App.adsRemoved is then recomputed; status views are updated separately, on the UI thread when
 * coming from a callback. The purchasedThisSession flag is shared between the restore loop and
 * handlePurchaseHistory, so that a subscription found in the current query is not cleared again.
 */
package com.valsalix.gamebooster.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

import java.util.List;

import unnamed.AppUtils;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.BillingManager;
import androidx.core.content.ContextCompat;
import unnamed.ProductType;
import unnamed.SubscriptionPrefs;
import androidx.appcompat.app.ActionBar;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;
import util.DisposableManager;

public class RemoveAdsActivity extends AppCompatActivity implements BillingManager.BillingListener,
        View.OnClickListener {

    /**
     * Tag for the debug log written when a stored subscription is found to have lapsed.
     */
    private final String logTag = RemoveAdsActivity.class.getName();
    private BillingManager billingManager;

    /**
     * Value stored as the subscription plan in the prefs; it differs from the "one_month" SKU id
     * used with the billing library, so comparisons against the stored plan must use this field.
     */
    private final String monthlyPlanId = "monthly";

    /**
     * Stored-plan counterpart of the "one_year" SKU, as for monthlyPlanId.
     */
    private final String yearlyPlanId = "yearly";

    private SubscriptionPrefs prefs;

    private CardView oneMonthCard, oneYearCard, lifetimeCard;


    private RelativeLayout monthLayout, yearLayout;

    private TextView statusText;


    private TextView monthPriceText, yearlyPriceText, lifetimePriceText, onSaleText, saveText;

    /**
     * Set when a subscription purchase appears in the current restore query; handlePurchaseHistory
     * reads it to decide whether to clear the stored subscription.
     */
    private boolean purchasedThisSession = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate activity layout
        setContentView(R.layout.activity_remove_ads);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show back enabled toolbar
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener((View v) -> RemoveAdsActivity.this.onNavigateUp(v));

        oneMonthCard = findViewById(R.id.cvOneMonth);
        oneYearCard = findViewById(R.id.cvOneYear);
        lifetimeCard = findViewById(R.id.cvLifetime);
        monthLayout = findViewById(R.id.rlMonth);
        yearLayout = findViewById(R.id.rlYear);
        statusText = findViewById(R.id.txtStatus);

        LinearLayout oneMonthLayout = findViewById(R.id.llOneMonth);
        oneMonthLayout.setOnClickListener(this);

        LinearLayout oneYearLayout = findViewById(R.id.llOneYear);
        oneYearLayout.setOnClickListener(this);

        LinearLayout lifetimeLayout = findViewById(R.id.llLifetime);
        lifetimeLayout.setOnClickListener(this);

        monthPriceText = findViewById(R.id.txtMonthPrice);
        yearlyPriceText = findViewById(R.id.txtYearlyPrice);
        lifetimePriceText = findViewById(R.id.txtLifetimePrice);

        onSaleText = findViewById(R.id.txtOnSale);
        saveText = findViewById(R.id.txtSave);


        TextView termsTextView = findViewById(R.id.txtTermsConditions);
        termsTextView.setOnClickListener(this);

        // Initialize Prefs
        prefs = SubscriptionPrefs.getInstance(this);

        // Initialize billing manager
        billingManager = new BillingManager(this, this);

        // Update UI based on paid-user status
        if (prefs.getSubscriptionPlan().equals(monthlyPlanId)) {
            showMonthSelected();
        } else if (prefs.getSubscriptionPlan().equals(yearlyPlanId)) {
            showYearSelected();
        }
        if (prefs.isLifetimePurchased()) {
            showLifetimeState();
        }

        if (prefs.isSubscriptionExpired()) {
            statusText.setText(getString(R.string.subscription_expired));
        }
    }

    /**
     * The back arrow closes the screen, so the slide-out animation from finish() applies.
     */
    private void onNavigateUp(View v) {
        // Finish activity
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_remove_ads, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Restore is only available from the menu; the results arrive later through
        // onPurchasesQueried.
        if (id == R.id.restore_purchase) {
            // Restore purchases
            restorePurchases();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Destroy the billing manager
        if (billingManager != null) {
            billingManager.release();
            billingManager = null;
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // The transition is set after super.finish() and applies to every way this screen closes.
        super.finish();
        // Set activity transition animation
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * INVISIBLE rather than GONE keeps the cards' space in the layout while hiding all purchase
     * options.
     */
    private void showLifetimeState() {
        oneMonthCard.setVisibility(View.INVISIBLE);
        oneYearCard.setVisibility(View.INVISIBLE);
        lifetimeCard.setVisibility(View.INVISIBLE);

        String vip = getString(R.string.vip_membership, getString(R.string.lifetime));

        statusText.setText(vip);
        statusText.invalidate();
    }

    /**
     * The disabled colour marks the current plan; the year layout is not reset, so its old
     * highlight stays if the plan changes within the session.
     */
    private void showMonthSelected() {
        monthLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled_color));

        String vip = getString(R.string.vip_membership, getString(R.string.one_month));

        statusText.setText(vip);
        statusText.invalidate();
    }

    private void showYearSelected() {
        yearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled_color));

        String vip = getString(R.string.vip_membership, getString(R.string.one_year));

        statusText.setText(vip);
        statusText.invalidate();
    }


    private void onLifetimeRestored() {
        showLifetimeState();
        Toast.makeText(this, getString(R.string.restore_successful), Toast.LENGTH_SHORT).show();
    }


    private void onMonthRestored() {
        showMonthSelected();
        Toast.makeText(this, getString(R.string.restore_successful), Toast.LENGTH_SHORT).show();
    }


    private void onYearRestored() {
        showYearSelected();
        Toast.makeText(this, getString(R.string.restore_successful), Toast.LENGTH_SHORT).show();
    }


    /**
     * Used by handlePurchaseHistory through runOnUiThread, since that method runs on a background
     * thread.
     */
    private void showSubscriptionExpired() {
        statusText.setText(getString(R.string.subscription_expired));
        statusText.invalidate();
    }


    /**
     * Runs after the subscription restore loop. If none of the queried purchases matched, any
     * stored subscription is treated as lapsed. The first block marks it expired only when it was
     * marked subscribed. The second block clears the subscribed flag and plan whether or not it
     * was set. The lifetime flag is never touched here.
     */
    private void handlePurchaseHistory(ObservableEmitter emitter) {
        // Check if subscription has expired
        if (!emitter.isDisposed()) {
            // Example: stored plan "monthly" and the query returns no subscriptions. The flag is
            // still false, so the plan is cleared and the expired text is shown.
            if (prefs.isSubscribed() && !purchasedThisSession) {
                prefs.setSubscribed(false);
                prefs.setSubscriptionExpired(true);
                prefs.setSubscriptionPlan("");

                // Refresh premium flag
                App.adsRemoved = App.refreshPremiumState();

                runOnUiThread(this::showSubscriptionExpired);

                Log.d(logTag, "onPurchaseHistoryResponse subscription expired");
            }

            if (!purchasedThisSession) {
                prefs.setSubscribed(false);
                prefs.setSubscriptionPlan("");

                // Refresh premium flag
                App.adsRemoved = App.refreshPremiumState();
            }
        }

        // Completes even when nothing changed; the subscribe call has no handlers, so completion
        // only ends the stream.
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }


    /**
     * Writes happen only while the subscriber is still attached; if the stream was already
     * disposed, nothing is saved.
     */
    private void saveMonthlySubscription(ObservableEmitter emitter) {
        if (!emitter.isDisposed()) {
            // Save subscription to prefs
            prefs.setSubscribed(true);
            prefs.setSubscriptionExpired(false);
            prefs.setSubscriptionPlan(monthlyPlanId);

            // Refresh premium flag
            App.adsRemoved = App.refreshPremiumState();
        }

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }


    private void saveYearlySubscription(ObservableEmitter emitter) {
        if (!emitter.isDisposed()) {
            // Save subscription to prefs
            prefs.setSubscribed(true);
            prefs.setSubscriptionExpired(false);
            prefs.setSubscriptionPlan(yearlyPlanId);

            // Refresh premium flag
            App.adsRemoved = App.refreshPremiumState();
        }

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }


    /**
     * Unlike the subscription savers, this leaves the subscribed flag and plan as they are;
     * lifetime status is a separate pref.
     */
    private void saveLifetimePurchase(ObservableEmitter emitter) {
        if (!emitter.isDisposed()) {
            // Save purchase to prefs
            prefs.setLifetimePurchased(true);
            prefs.setSubscriptionExpired(false);

            // Refresh premium flag
            App.adsRemoved = App.refreshPremiumState();
        }

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }


    /**
     * Needs a network connection; with the manager released after onDestroy, the request is
     * dropped without a message.
     */
    private void restorePurchases() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (billingManager != null) {
                billingManager.queryPurchases();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Subscribes with no callbacks, so nothing waits for the write or reports its errors. The
     * disposable is handed to DisposableManager, which owns its later disposal.
     */
    private void launchMonthlyPurchaseCheck() {
        // Save purchase state in background thread
        Observable single = Observable.create(this::saveMonthlySubscription);

        DisposableManager.add(single
                .subscribeOn(Schedulers.io())
                .subscribe());
    }


    private void launchYearlyPurchaseCheck() {
        // Save purchase state in background thread
        Observable single = Observable.create(this::saveYearlySubscription);

        DisposableManager.add(single
                .subscribeOn(Schedulers.io())
                .subscribe());
    }


    private void launchLifetimePurchaseCheck() {
        // Save purchase state in background thread
        Observable single = Observable.create(this::saveLifetimePurchase);

        DisposableManager.add(single
                .subscribeOn(Schedulers.io())
                .subscribe());
    }


    /**
     * The "already subscribed" check compares the stored plan with the plan ids, not with the SKU.
     * The lifetime product has no such check here. An unknown SKU matches no case and does
     * nothing.
     */
    private void purchaseSku(String sku) {
        // Check for internet connectivity
        if (AppUtils.isNetworkAvailable(this)) {
            switch (sku) {
                case "remove_ads":
                    // Launch billing flow
                    if (billingManager != null) {
                        billingManager.launchPurchaseFlow(sku, ProductType.INAPP);
                    }
                    break;
                case "one_month":
                    // Check if user has already subscribed for month
                    if (prefs.getSubscriptionPlan().equals(monthlyPlanId)) {
                        Toast.makeText(this, getString(R.string.you_already_subscribed), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Launch billing flow
                    if (billingManager != null) {
                        billingManager.launchPurchaseFlow(sku, ProductType.SUBS);
                    }
                    break;
                case "one_year":
                    // Check if user has already subscribed for year
                    if (prefs.getSubscriptionPlan().equals(yearlyPlanId)) {
                        Toast.makeText(this, getString(R.string.you_already_subscribed), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Launch billing flow
                    if (billingManager != null) {
                        billingManager.launchPurchaseFlow(sku, ProductType.SUBS);
                    }
                    break;

            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSkuDetailsResponse(SkuDetails skuDetails, ProductType productType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because it updates text views, while the callback may
                // arrive on another thread.
                switch (productType) {
                    case INAPP:
                        if (skuDetails != null && skuDetails.getSku().equals("remove_ads")) {
                            // The billing library reports prices in micros. Example: 4,990,000
                            // micros / 1,000,000 = 4.99.
                            float one = (float) skuDetails.getPriceAmountMicros();
                            float price = one / (float) 1000000;
                            lifetimePriceText.setText(skuDetails.getPriceCurrencyCode() + AppUtils.formatPrice(price));
                            // The struck-through "on sale" figure is three times the real price:
                            // 4.99 becomes 14.97, shown with the currency code as prefix.
                            onSaleText.setText(skuDetails.getPriceCurrencyCode() + AppUtils.formatPrice(price * 3.0));
                            onSaleText.setPaintFlags(onSaleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }


                        break;
                    case SUBS:
                        if (skuDetails != null && skuDetails.getSku().equals("one_month")) {
                            float one = (float) skuDetails.getPriceAmountMicros();
                            float price = one / (float) 1000000;
                            monthPriceText.setText(skuDetails.getPriceCurrencyCode() + AppUtils.formatPrice(price));


                        } else if (skuDetails != null && skuDetails.getSku().equals("one_year")) {
                            float one = (float) skuDetails.getPriceAmountMicros();
                            float price = one / (float) 1000000;
                            yearlyPriceText.setText(skuDetails.getPriceCurrencyCode() + AppUtils.formatPrice(price));
                            // The struck-through comparison price is the yearly price times 2.86.
                            // Example: 10.00 is shown crossed out as 28.60.
                            saveText.setText(skuDetails.getPriceCurrencyCode() + AppUtils.formatPrice(price * 2.86));
                            saveText.setPaintFlags(onSaleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


                        }


                        break;

                }
            }
        });
    }

    @Override
    public void onPurchasesQueried(ProductType productType, List<Purchase> purchases) {
        // A null list leaves the stored state untouched, including the history check below.
        if (purchases == null) {
            return;
        }

        if (productType == ProductType.INAPP) {
            // Each matching purchase starts its own save and shows its own toast, so duplicates
            // repeat both.
            for (Purchase purchase : purchases) {
                // Check if lifetime purchase was previously made
                if (purchase.getSkus().contains("remove_ads")) {
                    // Save lifetime purchase
                    launchLifetimePurchaseCheck();

                    runOnUiThread(this::onLifetimeRestored);
                }
            }
        } else if (productType == ProductType.SUBS) {
            // Check if monthly subscription was previously made
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains("one_month")) {
                    // Set before the history check below is created, which keeps that check from
                    // clearing this plan.
                    purchasedThisSession = true;

                    // Save subscription
                    launchMonthlyPurchaseCheck();

                    runOnUiThread(this::onMonthRestored);
                    // A purchase listing both SKUs is handled only as monthly.
                    continue;
                }
                // Check if yearly subscription was previously made
                if (purchase.getSkus().contains("one_year")) {
                    purchasedThisSession = true;

                    // Save subscription
                    launchYearlyPurchaseCheck();

                    runOnUiThread(this::onYearRestored);
                }
            }

            // Created for every non-null SUBS response, including an empty list. The history check
            // then clears the stored subscription because the flag stayed false.
            Observable single = Observable.create(this::handlePurchaseHistory);

            DisposableManager.add(single
                    .subscribeOn(Schedulers.io())
                    .subscribe());
        }
    }

    /**
     * Updates the views directly, without runOnUiThread, unlike the restore path. The prefs write
     * runs in the background, so App.adsRemoved may still be stale when this returns.
     */
    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        // Check purchased product id and save it to prefs
        if (purchase.getSkus().contains("remove_ads")) {
            // Save purchase state in background thread
            launchLifetimePurchaseCheck();

            showLifetimeState();
        } else if (purchase.getSkus().contains("one_month")) {
            // Save purchase state in background thread
            launchMonthlyPurchaseCheck();

            showMonthSelected();
        } else if (purchase.getSkus().contains("one_year")) {
            // Save purchase state in background thread
            launchYearlyPurchaseCheck();

            showYearSelected();
        }

        // Shown even if none of the three SKUs matched. It uses the application context.
        Toast.makeText(getApplicationContext(), getString(R.string.purchase_successful), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each purchase layout maps to its SKU id. The terms link opens a separate screen and needs no
     * network check.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llOneMonth) {
            // Launch one month subscription purchase flow
            purchaseSku("one_month");
        } else if (v.getId() == R.id.llOneYear) {
            // Launch one year subscription purchase flow
            purchaseSku("one_year");
        } else if (v.getId() == R.id.llLifetime) {
            // Launch lifetime purchase flow
            purchaseSku("remove_ads");
        } else if (v.getId() == R.id.txtTermsConditions) {
            // Terms and conditions click
            startActivity(new Intent(this, TermsConditionsActivity.class));
        }
    }
}
