/*
 * Main screen with a drawer, a toolbar menu that holds a purchase item, and a two-tab pager for
 * the home and tools fragments. onCreate shows a banner when ads are not removed and a network is
 * available. With a network, it also connects to Play Billing; once connected, and if
 * subscriptions are supported, it queries subscription purchases. A background task then clears
 * the stored premium state when no owned purchase matches the known products, and it refreshes
 * App.adsRemoved. onDestroy releases the banner, clears DisposableManager and ends the billing
 * connection.
 */
package com.valsalix.gamebooster.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.google.android.gms.activity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import unnamed.AppUtils;
import unnamed.BannerAdManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.HomeFragment;
import unnamed.SubscriptionPrefs;
import unnamed.ToolsFragment;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;
import util.DisposableManager;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private LinearLayout adLayout;
    private BillingClient billingClient;
    /**
     * Time of the last back press in milliseconds; it is 0 until the first press, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime;
    /**
     * Set by handlePurchases when an owned purchase matches a known product; checkPremium reads it
     * to decide whether to clear the stored premium state.
     */
    private boolean premiumPurchased = false;
    private FirebaseAnalytics analytics;
    /**
     * Pages for HomePagerAdapter, filled in setupViews: index 0 is home and index 1 is tools,
     * which matches the tab icons set there.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Purchase updates reach this listener but are ignored; the stored premium state changes only
     * through the startup query in setupBilling.
     */
    private final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        }
    };

    private void setupViews() {
        adLayout = findViewById(R.id.llAd);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // A failure to inflate the menu is logged and the rest of the setup continues.
        try {
            toolbar.inflateMenu(R.menu.menu_home);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setOnMenuItemClickListener((MenuItem menuItem) -> onToolbarMenuClicked(menuItem));
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        fragments.add(HomeFragment.newInstance());
        fragments.add(ToolsFragment.newInstance());
        final ViewPager viewPager = findViewById(R.id.viewPager);
        final HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With two pages, a limit of 2 keeps both fragments attached while swiping.
        viewPager.setOffscreenPageLimit(2);
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs exist only after setupWithViewPager, so their icons are set after it;
        // requireNonNull turns a missing tab into an immediate exception.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_game_controller_full);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_tools_white);
    }

    // Whether the billing service supports subscriptions on this device.
    public boolean hasSubscription() {
        // Called only after billing setup succeeded and the client reports ready.
        return billingClient.isFeatureSupported("subscriptions").getResponseCode() == BillingResponseCode.OK;
    }

    private void setupBilling() {
        if (AppUtils.isNetworkAvailable(this)) {
            // Built only when a network is available; without one billingClient stays null, which
            // onDestroy checks.
            billingClient = BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases().build();
            if (!billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    private void handlePurchases(BillingResult billingResult, List purchases) {
                        // Any purchase that lists either product marks premium; other purchases
                        // are skipped.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                            for (Object item : purchases) {
                                final Purchase purchase = (Purchase) item;
                                // Matches the product ids one_month and one_year.
                                if (purchase.getSkus().contains("one_month") || purchase.getSkus().contains("one_year")) {
                                    premiumPurchased = true;
                                }
                            }
                        }
                        // The check runs even for an empty OK result, because that is the case
                        // that clears premium. checkPremium runs on the io scheduler, and its
                        // subscription is tracked in DisposableManager so that onDestroy can
                        // dispose it.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            DisposableManager.add(Observable.create(exchanger -> {
                                checkPremium(exchanger);
                            }).subscribeOn(Schedulers.io()).subscribe());
                        }
                    }

                    // Clears the stored premium state when no active subscription was found.
                    private void checkPremium(ObservableEmitter exchanger) {
                        // When no known product is owned there are two cases: a stored
                        // subscription is also marked expired, otherwise only the premium flag and
                        // the token are cleared; both cases then recompute App.adsRemoved. When a
                        // product is owned, nothing changes. The isDisposed check skips the work
                        // once onDestroy has cleared the subscription.
                        if (!exchanger.isDisposed()) {
                            if (SubscriptionPrefs.getInstance(getContextOf(HomeActivity.this)).isSubscribed() && !premiumPurchased) {
                                SubscriptionPrefs.getInstance(getContextOf(HomeActivity.this)).setPremium(false);
                                SubscriptionPrefs.getInstance(getContextOf(HomeActivity.this)).setSubscriptionExpired(true);
                                SubscriptionPrefs.getInstance(getContextOf(HomeActivity.this)).setPurchaseToken("");
                                App.adsRemoved = App.refreshPremiumState();
                            } else if (!premiumPurchased) {
                                SubscriptionPrefs.getInstance(getContextOf(HomeActivity.this)).setPremium(false);
                                SubscriptionPrefs.getInstance(getContextOf(HomeActivity.this)).setPurchaseToken("");
                                App.adsRemoved = App.refreshPremiumState();
                            }
                        }
                        if (!exchanger.isDisposed()) exchanger.onComplete();
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Purchases are queried only when setup succeeded, the client is ready and
                        // subscriptions are supported; in every other case the stored state is
                        // left alone.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            if (billingClient.isReady()) {
                                if (hasSubscription()) {
                                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (br, purchases) -> {
                                        handlePurchases(br, purchases);
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            }
        }
    }

    private Context asContext() {
        return this;
    }


    /**
     * Static helper for the billing listener, which passes HomeActivity.this and gets the activity
     * back as a Context.
     */
    private static Context getContextOf(HomeActivity activity) {
        return activity.asContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(this);
        try {
            // Any exception from the banner, view or billing setup is caught and ignored, so setup
            // stops at the step that threw.
            if (!App.adsRemoved && AppUtils.isNetworkAvailable(this)) {
                BannerAdManager.getInstance().showBanner(this, getString(R.string.unity_home_activity_banner_id));
            }
            setupViews();
            setupBilling();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        BannerAdManager.getInstance().destroy();
        DisposableManager.clear();
        // The connection is ended, and the reference dropped, only when the client reports ready.
        if (billingClient != null) {
            if (billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second press within 2000 ms exits. Example: a press at 10000 ms with the last press at
        // 0 gives a difference of 10000, which is over 2000, so the toast shows and the last press
        // becomes 10000; a press at 11500 gives 1500, so the activity finishes. Returning true
        // keeps the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = new Date().getTime();
            long timeDiff = currentTime - lastBackPressTime;
            if (timeDiff > 2000) {
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_about:
                startActivity(new Intent(asContext(), AboutActivity.class));
                break;
            case R.id.nav_more:
                AppUtils.openUrl(asContext(), getString(R.string.link_more_app));
                break;
            case R.id.nav_policy:
                startActivity(new Intent(asContext(), PrivacyPolicyActivity.class));
                break;
            case R.id.nav_share:
                AppUtils.shareApp(asContext());
                break;
        }
        // After any item, including an id with no case, the drawer closes and true marks the item
        // as handled.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private boolean onToolbarMenuClicked(MenuItem item) {
        int id = item.getItemId();
        // The purchase screen opens only when a network is available, and a toast shows otherwise;
        // the method returns false in every case.
        if (id == R.id.action_purchase) {
            boolean connected = AppUtils.isNetworkAvailable(this);
            if (connected) {
                startActivity(new Intent(this, RemoveAdsActivity.class));
            } else {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the ad area once ads are removed; nothing here shows it again.
        if (App.adsRemoved) adLayout.setVisibility(View.GONE);
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {
        HomePagerAdapter(FragmentManager fm) {
            // Only the fragment of the visible page reaches the resumed state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances stored in fragments rather than creating new ones.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
