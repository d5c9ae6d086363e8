/*
 * Robolectric tests of the Home tab and the game screens, driven as a user drives them: install
 * puts fake packages in the package manager, home and firstRunHome start the app through the
 * splash, and open follows each started Intent into the next activity. Loads finish outside the
 * main looper, so every check that depends on them goes through waitFor, which mixes real sleeps
 * with looper time. Games are stored with GameDatabase, run counters are read from AppPreferences,
 * and a test may subscribe itself to EventBus; tearDown undoes that and switches the test ad fill
 * off so neither carries into the next test.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.TestAdFill;
import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.AddGameActivity;
import com.valsalix.gamebooster.ui.BoostingActivity;
import com.valsalix.gamebooster.ui.FirstScreenActivity;
import com.valsalix.gamebooster.ui.HomeActivity;
import com.valsalix.gamebooster.ui.SplashActivity;
import com.valsalix.gamebooster.ui.TopActionbarAdsActivity;
import com.valsalix.gamebooster.ui.UltraBoostActivity;
import com.valsalix.gamebooster.widget.arcprogress.ArcProgress;

import events.GameLaunchEvent;

import nl.dionsegijn.konfetti.KonfettiView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AdManager;
import unnamed.AppPreferences;
import unnamed.GameDatabase;

/** The Home tab and the game screens, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class HomeTest {
    /**
     * Filled by onGameLaunch only while this test object is registered on the default EventBus;
     * null until an event arrives.
     */
    private GameLaunchEvent launchEvent;

    @Subscribe
    public void onGameLaunch(GameLaunchEvent event) {
        launchEvent = event;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        TestAdFill.setEnabled(false);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a user app with its own icon; a launchable one answers the launcher intent. */
    static ColorDrawable install(String pkg, String label, boolean launchable) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ColorDrawable icon = new ColorDrawable(label.hashCode());
        pm.setApplicationIcon(pkg, icon);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
        return icon;
    }

    /**
     * Checks once, then polls up to 600 times with a 25 ms real sleep and 100 ms of looper time,
     * at most 15 s real and 60 s looper time, and fails the test if the condition never holds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 600 && !met; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Starts the activity the app has just started, with the intent it used. */
    static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        // A one-slot array lets the lambda keep the Intent it took, so the activity is built with
        // that same Intent and its extras.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** A returning user's start: the splash screen initializes the app, then opens Home. */
    static HomeActivity home() throws InterruptedException {
        AppPreferences.getInstance(app()).putBoolean("first_run", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        return open(HomeActivity.class);
    }

    /** A new user's start, in a new process: splash, then the first screen's Start. */
    static HomeActivity firstRunHome() throws InterruptedException {
        // Clearing the static list stands for a new process; the splash then goes to the first
        // screen, whose Start leads to Home.
        App.packageList = null;
        Robolectric.buildActivity(SplashActivity.class).setup();
        open(FirstScreenActivity.class).findViewById(R.id.btnStart).performClick();
        return open(HomeActivity.class);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /**
     * Reads one TextView from each laid-out child in order, so only rows that have views are
     * counted.
     */
    static List<String> texts(ViewGroup list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** The Home grid once its load has finished. */
    static GridView grid(HomeActivity home) throws InterruptedException {
        // Waits for the progress bar to hide, then until every adapter item has a child view, so
        // child positions match adapter positions.
        waitFor(() -> !shown(home, R.id.progressBar));
        GridView grid = home.findViewById(R.id.gridView);
        waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
        return grid;
    }

    static void tap(GridView grid, int position) {
        // View, position and id are all given the same position.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** Long-presses the first game; returns the popup menu's rows. */
    static ViewGroup longPress(GridView grid) {
        // Calls the long-click listener straight for position 0; the latest popup window's content
        // holds one child per menu row.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        return (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void figuresShowStorageAndTemperatureInTheStoredUnit() throws Exception {
        // ShadowStatFs uses 4096-byte blocks: 100 blocks are 409600 bytes (400.0 KB) and 25 free
        // leave 75 in use, 307200 bytes (300.0 KB), so the arc reads 75. With 60 free, 40 in use
        // give 160.0 KB and 40, checked without restarting Home.
        ShadowStatFs.registerStats(app().getFilesDir(), 100, 25, 25);
        HomeActivity home = home();
        TextView storage = home.findViewById(R.id.tvStorage);
        ArcProgress arc = home.findViewById(R.id.arc_store);
        waitFor(() -> storage.getText().toString().equals("300.0 KB / 400.0 KB"));
        assertEquals(75, arc.getProgress());
        ShadowStatFs.registerStats(app().getFilesDir(), 100, 60, 60);
        waitFor(() -> storage.getText().toString().equals("160.0 KB / 400.0 KB"));
        assertEquals(40, arc.getProgress());

        TextView temperature = home.findViewById(R.id.tvTemperature);
        // The extra is in tenths of a degree, so 356 is 35.6 and the screen shows 35°C; 95°F
        // follows from the whole 35 (35 × 9/5 + 32), where 35.6 would give 96. After the first
        // round the stored unit is switched and the broadcast is sent again.
        for (String shown : new String[]{"35°C", "95°F"}) {
            app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_TEMPERATURE, 356));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, temperature.getText().toString());
            AppPreferences.getInstance(app()).putBoolean("temp_unit", false);
        }
    }

    @Test
    public void gridShowsStoredGamesAndItsMenuRemovesOrLaunches() throws Exception {
        // "com.gone" is stored but not installed: the grid must leave it out and end with the Add
        // game tile, while the database keeps it, as the last check shows.
        ColorDrawable icon = install("com.game.one", "One", true);
        GameDatabase db = new GameDatabase(app());
        db.addGame("com.gone");
        db.addGame("com.game.one");
        HomeActivity home = home();
        GridView grid = grid(home);
        assertEquals(Arrays.asList("One", "Add game"), texts(grid, R.id.tvGameName));
        assertSame(icon, ((ImageView) grid.getChildAt(0).findViewById(R.id.ivGameIcon)).getDrawable());

        // Tile 1 is the Add game tile; tile 0 opens the boost with the game's package and title as
        // extras.
        tap(grid, 1);
        open(AddGameActivity.class);
        tap(grid, 0);
        BoostingActivity boost = open(BoostingActivity.class);
        assertEquals("com.game.one", boost.getIntent().getStringExtra("packagename"));
        assertEquals("One", boost.getIntent().getStringExtra("apptitle"));

        ViewGroup menu = longPress(grid);
        assertEquals(Arrays.asList("Remove", "Launch"), texts(menu, R.id.tvPopupTitle));
        // Row 1, Launch, goes to the boost screen as a tap does.
        menu.getChildAt(1).performClick();
        assertEquals("One", open(BoostingActivity.class).getIntent().getStringExtra("apptitle"));

        menu = longPress(grid);
        // Row 0, Remove, takes the game out of the grid and the database, leaving only the
        // uninstalled entry.
        menu.getChildAt(0).performClick();
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(Arrays.asList("Add game"), texts(grid, R.id.tvGameName));
        assertEquals(Arrays.asList("com.gone"), db.getGamePackages());
    }

    @Test
    public void addGameListsLaunchableAppsStoresTicksAndHomeReloads() throws Exception {
        // Four installed, one not launchable: the list must show the three launchable apps, the
        // stored game first and ticked, then the others not in install order.
        install("com.b", "beta", true);
        install("com.a", "Alpha", true);
        install("com.z", "Zeta", true);
        install("com.n", "Nolaunch", false);
        GameDatabase db = new GameDatabase(app());
        db.addGame("com.z");
        HomeActivity home = home();
        GridView grid = grid(home);
        tap(grid, 1);
        AddGameActivity add = open(AddGameActivity.class);
        ViewGroup rows = add.findViewById(R.id.recyclerView);
        waitFor(() -> !shown(add, R.id.rlProgress) && rows.getChildCount() == 3);
        assertEquals(Arrays.asList("Zeta", "Alpha", "beta"), texts(rows, R.id.tvRowName));
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.cbSelected)).isChecked());

        // Each click toggles its row and writes the database at once: Alpha is added, then Zeta
        // removed.
        rows.getChildAt(1).performClick();
        rows.getChildAt(0).performClick();
        assertEquals(Arrays.asList("com.a"), db.getGamePackages());

        SearchView search = (SearchView) ((Toolbar) add.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // "ET" matches "Zeta" and "beta" but not "Alpha", so the filter ignores case; closing the
        // search brings all three back.
        search.setQuery("ET", true);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(Arrays.asList("Zeta", "beta"), texts(rows, R.id.tvRowName));
        search.findViewById(R.id.search_close_btn).performClick();
        waitFor(() -> rows.getChildCount() == 3);

        // Going back must make Home reload its grid with the new selection.
        add.onBackPressed();
        waitFor(() -> texts(grid, R.id.tvGameName).equals(Arrays.asList("Alpha", "Add game")));
    }

    /**
     * Run counters are ints in AppPreferences, 0 when never stored.
     */
    static int counter(String key) {
        return AppPreferences.getInstance(app()).getInt(key, 0);
    }

    /**
     * The shadow records the package last passed to killBackgroundProcesses.
     */
    static String backgroundKilled(Activity activity) {
        return shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .getBackgroundPackage();
    }

    @Test
    public void boostKillsBackgroundAppsThenLaunchesTheGame() throws Exception {
        Drawable icon = install("com.game.one", "One", true);
        install("com.other", "Other", false);
        new GameDatabase(app()).addGame("com.game.one");
        // Starting as a new user makes the package list be collected afresh for the boost.
        GridView grid = grid(firstRunHome());
        tap(grid, 0);
        BoostingActivity boost = open(BoostingActivity.class);
        assertSame(icon, ((ImageView) boost.findViewById(R.id.ivAppIcon)).getDrawable());
        waitFor(() -> shown(boost, R.id.ivThree));
        assertTrue(shown(boost, R.id.ivOne) && shown(boost, R.id.ivTwo) && !shown(boost, R.id.pbThree));
        waitFor(() -> shown(boost, R.id.rlOptimized));
        assertSame(icon, ((ImageView) boost.findViewById(R.id.ivAppIconOptimized)).getDrawable());
        assertEquals("Launch One", ((TextView) boost.findViewById(R.id.btnLaunch)).getText().toString());
        // Both installed packages are listed in some order; the last one killed is the list's
        // second entry, matching a pass through the list in order.
        List<String> packages = App.packageList;
        assertEquals(new HashSet<>(Arrays.asList("com.game.one", "com.other")), new HashSet<>(packages));
        assertEquals(packages.get(1), backgroundKilled(boost));
        assertTrue(shown(boost, R.id.rlNativeAd));
        assertEquals(1, counter("boost"));

        // Registered only now, so launchEvent can hold only the event posted by the launch button.
        EventBus.getDefault().register(this);
        boost.findViewById(R.id.btnLaunch).performClick();
        Intent game = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.game.one", game.getComponent().getPackageName());
        // The game's Intent must carry exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, game.getFlags());
        assertTrue(launchEvent.launched);
        assertTrue(boost.isFinishing());
    }

    @Test
    public void boostOfAnUninstalledGameShowsDefaultIconAndCannotLaunch() throws Exception {
        install("com.game.one", "One", true);
        new GameDatabase(app()).addGame("com.game.one");
        GridView grid = grid(home());
        // Deleted after the grid loaded, so the tile remains while the boost screen finds no
        // package.
        shadowOf(app().getPackageManager()).deletePackage("com.game.one");
        tap(grid, 0);
        // Built by hand rather than through open, so the test keeps the controller for pausing,
        // stopping and restarting.
        ActivityController<BoostingActivity> screen = Robolectric.buildActivity(BoostingActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        BoostingActivity boost = screen.get();
        // Left during the boost and back after its thread has quit, the boost runs on to its end.
        screen.pause().stop();
        Thread.sleep(2500);
        screen.restart().resume();
        waitFor(() -> shown(boost, R.id.rlOptimized));
        assertEquals(R.drawable.ic_android_default,
                shadowOf(((ImageView) boost.findViewById(R.id.ivAppIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Launch One", ((TextView) boost.findViewById(R.id.btnLaunch)).getText().toString());
        boost.findViewById(R.id.btnLaunch).performClick();
        // With no launch Intent for the package the button shows a toast and the screen stays
        // open.
        assertEquals("Unable to launch this game", ShadowToast.getTextOfLatestToast());
        assertFalse(boost.isFinishing());
    }

    @Test
    public void fullBoostShowsFirstTenIconsWhileKillingAllThenTheResult() throws Exception {
        // Eleven packages: all are killed, the last being index 10, but the icon shown stops at
        // index 9, the tenth.
        for (int i = 0; i < 11; i++) {
            install("com.p" + i, "P" + i, false);
        }
        // The full-boost row sits outside the grid, so it is found from the root view.
        grid(firstRunHome()).getRootView().findViewById(R.id.rlFullBoost).performClick();
        UltraBoostActivity ultra = open(UltraBoostActivity.class);
        waitFor(() -> shown(ultra, R.id.layout_result));
        List<String> packages = App.packageList;
        assertEquals(11, packages.size());
        assertSame(app().getPackageManager().getApplicationIcon(packages.get(9)),
                ((ImageView) ultra.findViewById(R.id.ivAppIcon)).getDrawable());
        assertEquals(packages.get(10), backgroundKilled(ultra));
        assertTrue(shown(ultra, R.id.rlNativeAd));
        assertEquals(1, counter("ultra"));
    }

    @Test
    public void celebrationPlaysConfettiThenAppliesTheAdRuleOnItsCounter() throws Exception {
        TestAdFill.setEnabled(true);
        for (int count = 1; count <= 3; count++) {
            // Each round builds a new celebration screen with one confetti system; its native ad
            // appears between 3.9 s and 4.5 s of looper time.
            TopActionbarAdsActivity top = Robolectric.setupActivity(TopActionbarAdsActivity.class);
            assertEquals(1, ((KonfettiView) top.findViewById(R.id.konfettiView)).getActiveSystems().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
            assertFalse(shown(top, R.id.rlNativeAd));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(shown(top, R.id.rlNativeAd));
            assertEquals(count, counter("top"));
            // Counts 1 and 3 use the loaded interstitial; count 2 leaves it loaded.
            assertEquals(count == 2, AdManager.getInstance().isInterstitialLoaded());
        }
        // Offline, no ad is shown after 5 s and the counter stays at 3.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TopActionbarAdsActivity offline = Robolectric.setupActivity(TopActionbarAdsActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shown(offline, R.id.rlNativeAd));
        assertEquals(3, counter("top"));
    }
}
