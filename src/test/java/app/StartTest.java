/*
 * Robolectric tests of the start path and the simple screens: the splash picks the first screen or
 * Home from the "first_run" preference, the first screen links and starts Home, Home shows its
 * tabs, purchase item, drawer entries and double-back exit, and the static screens load their
 * pages and close with Up. Every test reads launches through nextStarted, which takes one started
 * Intent per call, so the checks follow the order in which screens are opened.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.AboutActivity;
import com.valsalix.gamebooster.ui.FirstScreenActivity;
import com.valsalix.gamebooster.ui.HomeActivity;
import com.valsalix.gamebooster.ui.PrivacyPolicyActivity;
import com.valsalix.gamebooster.ui.RemoveAdsActivity;
import com.valsalix.gamebooster.ui.SplashActivity;
import com.valsalix.gamebooster.ui.TermsConditionsActivity;
import com.valsalix.gamebooster.ui.TermsOfServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import unnamed.AppPreferences;

/**
 * The start, the first screen, the home shell and the static screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the oldest started Intent not yet read, or null when there is none; each call uses one
     * up, so two launches need two calls.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensFirstScreen() {
        // With no "first_run" key stored, the splash is expected to open the first screen and
        // finish itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(FirstScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterRunInitializesThenOpensHome() throws Exception {
        // The stored key marks a returning user, and the installed package gives the start-up work
        // one package to collect.
        AppPreferences.getInstance(app).putBoolean("first_run", true);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(app.getPackageManager()).installPackage(game);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing may be started within the first second of looper time, so Home must wait for the
        // start-up work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(nextStarted());
        Intent home = null;
        // Polls at most 100 times, each a real 20 ms sleep plus 100 ms of looper time, so work
        // outside the main looper can finish and what it posts back can run; it stops at the first
        // started Intent.
        for (int i = 0; i < 100 && home == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            home = nextStarted();
        }
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The collected list must hold exactly the one package installed above.
        assertEquals(Collections.singletonList("com.example.game"), App.packageList);
    }

    @Test
    public void firstScreenLinksAndStart() {
        FirstScreenActivity first = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        // The links show in white on the screen's dark background.
        assertEquals(Color.WHITE, ((TextView) first.findViewById(R.id.tvPrivacy)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) first.findViewById(R.id.tvTerms)).getCurrentTextColor());
        // Each link is clicked and its launch read at once, so the two Intents cannot be mixed up.
        first.findViewById(R.id.tvPrivacy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());
        first.findViewById(R.id.tvTerms).performClick();
        assertEquals(TermsOfServiceActivity.class.getName(), nextStarted().getComponent().getClassName());
        first.findViewById(R.id.btnStart).performClick();
        // Only the key's presence is checked, not its stored value.
        assertTrue(AppPreferences.getInstance(app).contains("first_run"));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void homeShellTabsMenuAndDrawer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_purchase));

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Parallel arrays: each drawer entry is paired with the screen class it opens or, for
        // entries that start no component, the Intent action (a view Intent for More, a chooser
        // for Share).
        int[] items = {R.id.nav_about, R.id.nav_more, R.id.nav_share, R.id.nav_policy};
        String[] expected = {AboutActivity.class.getName(), Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, PrivacyPolicyActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            // The drawer is reopened for every entry because each selection must close it; a
            // second of looper time lets opening and closing settle.
            drawer.openDrawer(GravityCompat.START);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            nav.getMenu().performIdentifierAction(items[i], 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent started = nextStarted();
            // Explicit Intents are compared by class name, implicit ones by action.
            assertEquals(expected[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
    }

    @Test
    public void purchaseItemNeedsNetwork() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        MenuItem purchase = toolbar.getMenu().findItem(R.id.action_purchase);
        toolbar.getMenu().performIdentifierAction(R.id.action_purchase, 0);
        assertEquals(RemoveAdsActivity.class.getName(), nextStarted().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same item must start nothing and show the no-connection toast
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        toolbar.getMenu().performIdentifierAction(purchase.getItemId(), 0);
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceExits() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed, shows the hint toast and keeps Home open; the second,
        // sent straight after, finishes it.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void staticScreensLoadTheirLinksAndCloseWithUpArrow() {
        Class<?>[] screens = {PrivacyPolicyActivity.class, TermsOfServiceActivity.class, TermsConditionsActivity.class, AboutActivity.class};
        // Parallel to screens: only the first two show a WebView whose last loaded URL is checked;
        // null skips that check.
        String[] links = {app.getString(R.string.link_policy), app.getString(R.string.link_eula), null, null};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            if (links[i] != null) {
                WebView web = screen.findViewById(R.id.webView);
                assertEquals(links[i], shadowOf(web).getLastLoadedUrl());
            }
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            // The Up arrow is the toolbar's ImageButton child; clicking it must finish the screen,
            // and the class name labels a failure.
            for (int c = 0; c < toolbar.getChildCount(); c++) {
                if (toolbar.getChildAt(c) instanceof ImageButton) {
                    toolbar.getChildAt(c).performClick();
                }
            }
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }
}
