/*
 * Robolectric tests for the ad-free state and for where ads appear. Purchases and restores go
 * through a test billing store, and subscription flags stored in SubscriptionPrefs are expired
 * when billing finds no matching purchase. Each test also checks which screens show banner,
 * app-open, interstitial and native ads depending on connectivity and premium state. The static
 * App.adsRemoved is recomputed from the stored flags, and App.refreshPremiumState is called
 * explicitly after flags are set by hand. The billing store and ad fill switches are static and
 * are reset after each test.
 */
package premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingTestStore;
import com.google.android.gms.ads.TestAdFill;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.tool.deviceinfo.DeviceInfoActivity;
import com.unity3d.services.banners.BannerView;
import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.AddGameActivity;
import com.valsalix.gamebooster.ui.HomeActivity;
import com.valsalix.gamebooster.ui.RemoveAdsActivity;
import com.valsalix.gamebooster.ui.SplashActivity;
import com.valsalix.gamebooster.ui.TermsConditionsActivity;
import com.valsalix.gamebooster.ui.TopActionbarAdsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import unnamed.AdManager;
import unnamed.AppPreferences;
import unnamed.SubscriptionPrefs;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SubscriptionPrefs prefs = SubscriptionPrefs.getInstance(app);

    @Before
    public void setUp() {
        // The io work (saving purchases, the Home check) runs at once on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Clears the static billing products and purchases and turns off ad fill so they do not
        // leak into the next test.
        RxJavaPlugins.reset();
        BillingTestStore.clear();
        TestAdFill.setEnabled(false);
    }

    /**
     * Runs everything already due on the main looper without advancing the clock, which delivers
     * the billing and ad callbacks posted there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup takes the activity through create, start, resume and visible, then idle lets its
        // first async results land.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller;
    }

    @Test
    public void planBoughtFromHomeIsSavedAndHidesTheBanner() {
        // The price is in micros: 1990000 / 1000000 = 1.99, shown with the currency code as
        // "USD1.99".
        BillingTestStore.addProduct("one_month", SkuType.SUBS, 1990000, "USD");
        ActivityController<HomeActivity> home = open(HomeActivity.class);
        View adLayout = home.get().findViewById(R.id.llAd);
        ((Toolbar) home.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_purchase, 0);
        // The intent Home started from its purchase menu item is reused to build the screen it
        // asked for.
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("USD1.99", text(screen, R.id.txtMonthPrice));

        screen.findViewById(R.id.llOneMonth).performClick();
        idle();
        assertEquals("VIP membership: 1 Month", text(screen, R.id.txtStatus));
        assertEquals("monthly", prefs.getSubscriptionPlan());
        assertTrue(App.adsRemoved);
        // A second tap while subscribed only shows a toast and does not buy again.
        screen.findViewById(R.id.llOneMonth).performClick();
        assertEquals(screen.getString(R.string.you_already_subscribed), ShadowToast.getTextOfLatestToast());

        // Home's banner layout is checked only on resume, so it stays visible until the pause and
        // resume cycle.
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        home.pause().resume();
        assertEquals(View.GONE, adLayout.getVisibility());
    }

    @Test
    public void storedSubscriptionWithNoneFoundExpiresAndRestoreFindsLifetime() {
        // The stored subscribed flag with a yearly plan, and nothing in the billing store, makes
        // opening the screen mark it expired and leave ads on.
        prefs.setSubscribed(true);
        prefs.setSubscriptionPlan("yearly");
        App.refreshPremiumState();
        RemoveAdsActivity screen = open(RemoveAdsActivity.class).get();
        assertEquals(screen.getString(R.string.subscription_expired), text(screen, R.id.txtStatus));
        assertTrue(prefs.isSubscriptionExpired());
        assertFalse(App.adsRemoved);

        // A lifetime purchase counts as premium, so it makes the app ad-free.
        BillingTestStore.addPurchase("remove_ads", SkuType.INAPP);
        shadowOf(screen).clickMenuItem(R.id.restore_purchase);
        idle();
        assertEquals("VIP membership: Lifetime", text(screen, R.id.txtStatus));
        assertEquals(screen.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isLifetimePurchased());
        assertTrue(App.adsRemoved);

        screen.findViewById(R.id.txtTermsConditions).performClick();
        assertEquals(TermsConditionsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With no active network, a plan tap shows the offline toast instead of starting a
        // purchase.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.llOneYear).performClick();
        assertEquals(screen.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeCheckClearsPremiumAndExpiresAStoredSubscriptionUnlessOneIsFound() {
        // With an empty billing store, Home's check clears a stored premium flag; the trampoline
        // scheduler finishes the check within open.
        prefs.setPremium(true);
        App.refreshPremiumState();
        open(HomeActivity.class).destroy();
        assertFalse(prefs.isPremium());
        assertFalse(App.adsRemoved);

        prefs.setSubscribed(true);
        // A matching subscription in the store keeps the stored subscription from expiring; once
        // the store is cleared, the next Home check expires it.
        BillingTestStore.addPurchase("one_year", SkuType.SUBS);
        open(HomeActivity.class).destroy();
        assertFalse(prefs.isSubscriptionExpired());

        BillingTestStore.clear();
        open(HomeActivity.class).destroy();
        assertTrue(prefs.isSubscriptionExpired());
        assertFalse(App.adsRemoved);
    }

    @Test
    public void onlineAndNotAdFreeTheScreensShowAds() {
        TestAdFill.setEnabled(true);
        // Ad fill is on and the first_run flag is set; opening the splash then loads an app-open
        // ad.
        AppPreferences.getInstance(app).putBoolean("first_run", true);
        open(SplashActivity.class);
        assertTrue(App.appOpenManager.isAdAvailable());

        for (Class<? extends Activity> type : Arrays.asList(HomeActivity.class, AddGameActivity.class, DeviceInfoActivity.class)) {
            ActivityController<? extends Activity> screen = open(type);
            ViewGroup adLayout = screen.get().findViewById(R.id.llAd);
            // Each screen puts a BannerView first in its ad layout and removes it on destroy,
            // leaving the layout empty.
            assertTrue(adLayout.getChildAt(0) instanceof BannerView);
            screen.destroy();
            assertEquals(0, adLayout.getChildCount());
        }

        TopActionbarAdsActivity celebration = open(TopActionbarAdsActivity.class).get();
        // The interstitial is loaded as the screen opens, and 5 s is past the 4 s delay, so it has
        // been used up by the next check.
        assertTrue(AdManager.getInstance().isInterstitialLoaded());
        ViewGroup nativeLayout = celebration.findViewById(R.id.rlNativeAd);
        assertEquals(View.GONE, nativeLayout.getVisibility());
        // The interstitial is shown after 4 s; once dismissed, the native layout shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(AdManager.getInstance().isInterstitialLoaded());
        assertEquals(View.VISIBLE, nativeLayout.getVisibility());
        assertTrue(nativeLayout.getChildAt(0) instanceof NativeAdView);
    }

    @Test
    public void appOpenAdLoadsAfterAnOlderScreenIsDestroyed() {
        TestAdFill.setEnabled(true);
        ActivityController<HomeActivity> older = open(HomeActivity.class);
        open(DeviceInfoActivity.class);
        // The app-open ad still loads after an older screen is fully destroyed while a newer one
        // stays open.
        older.pause().stop().destroy();
        App.appOpenManager.loadAd();
        idle();
        assertTrue(App.appOpenManager.isAdAvailable());
    }

    @Test
    public void offlineOrAdFreeNoAdIsRequested() {
        TestAdFill.setEnabled(true);
        AppPreferences.getInstance(app).putBoolean("first_run", true);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is saved so pass 1 can restore connectivity and test the ad-free
        // path on its own.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // Pass 0 is offline and not premium; pass 1 is online with a lifetime purchase. Both must
        // show no app-open ad, no banners, and an empty hidden native layout after 5 s.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                shadowOf(manager).setActiveNetworkInfo(network);
                prefs.setLifetimePurchased(true);
                App.refreshPremiumState();
            }
            open(SplashActivity.class);
            assertFalse(App.appOpenManager.isAdAvailable());
            for (Class<? extends Activity> type : Arrays.asList(HomeActivity.class, AddGameActivity.class, DeviceInfoActivity.class)) {
                assertEquals(0, ((ViewGroup) open(type).get().findViewById(R.id.llAd)).getChildCount());
            }
            TopActionbarAdsActivity celebration = open(TopActionbarAdsActivity.class).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            ViewGroup nativeLayout = celebration.findViewById(R.id.rlNativeAd);
            assertEquals(View.GONE, nativeLayout.getVisibility());
            assertEquals(0, nativeLayout.getChildCount());
        }
    }
}
