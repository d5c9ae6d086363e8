/*
 * Robolectric tests that drive the notification manager feature through its screens and services:
 * granting listener access from the splash screen, the listener storing and clearing
 * notifications, the foreground service's count and actions, the paged list with tap and
 * clean-all, and the settings screen's switches. Each test reads and writes the same
 * NotificationDatabase and AppPreferences singletons the app code uses, and asserts on them
 * directly. setUp runs RxJava io and AsyncTask work inline, so results posted to the main looper
 * only need idle(). It also clears the static pendingIntents map and installs two fake packages
 * for the listener and the settings list to find.
 */
package nsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tool.nsmanager.service.NLService;
import com.tool.nsmanager.service.NSForegroundService;
import com.tool.nsmanager.ui.NSSettingActivity;
import com.tool.nsmanager.ui.NsManagerActivity;
import com.tool.nsmanager.ui.SplashNotificationActivity;
import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import model.NotificationItem;
import model.NotificationRecord;
import storage.NotificationDatabase;
import unnamed.AppPreferences;

/** The notification manager: access, capture, list, clean and per-app settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    /**
     * Installed as fake apps in setUp; a listener sync marks CHAT as allowed, while tests block
     * MAIL explicitly.
     */
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationDatabase db;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        // RxJava io and AsyncTask work runs at once; results still go through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = NotificationDatabase.getInstance(app);
        prefs = AppPreferences.getInstance(app);
        // The listener writes to this static map, keyed by post id as a string, and the list
        // screen reads from it on tap; clearing it keeps another test's entries from answering a
        // lookup.
        NSForegroundService.pendingIntents.clear();
        // An empty ApplicationInfo is enough for the package manager to report the package as
        // installed, so syncs and the settings list include both apps.
        for (String pkg : new String[]{CHAT, MAIL}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @After
    public void tearDown() {
        // Restores the default io scheduler so the trampoline override does not reach other test
        // classes.
        RxJavaPlugins.reset();
    }

    /**
     * idleFor advances the paused main looper's clock and runs every post due by then; idle(0)
     * runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Started services are recorded in start order, so the last entry is the most recent command;
     * this throws if nothing was started.
     */
    private Intent lastService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Checks the three effects of a successful grant: the enabled flag is persisted, the manager
     * screen is opened, and the source activity finishes.
     */
    private void assertOpensManager(Activity from) {
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(NsManagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void allowAsksForListenerAccessAndOpensManagerOnceGranted() {
        // Without listener access, Allow sends the user to the system listener settings, and
        // coming back without access keeps the splash open.
        ActivityController<SplashNotificationActivity> splash = Robolectric.buildActivity(SplashNotificationActivity.class).setup();
        splash.get().findViewById(R.id.btnAllow).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        splash.pause().resume();
        assertFalse(splash.get().isFinishing());

        // Writing the flattened NLService component into the secure setting is how access is
        // granted here; the next resume detects it and opens the manager.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        splash.pause().resume();
        assertOpensManager(splash.get());
        // With access already granted but the flag reset, Allow skips the settings page and opens
        // the manager at once.
        prefs.putBoolean("enabled", false);
        SplashNotificationActivity again = Robolectric.buildActivity(SplashNotificationActivity.class).setup().get();
        again.findViewById(R.id.btnAllow).performClick();
        assertOpensManager(again);
    }

    /**
     * Builds a notification titled "Title <id>" with text "Text <id>", posted at 1000. The flags
     * are OR'd onto those the builder set, so ongoing and no-clear cases can be produced.
     */
    private StatusBarNotification sbn(String pkg, int id, int flags, PendingIntent intent) {
        Notification n = new Notification.Builder(app, "c").setContentTitle("Title " + id)
                .setContentText("Text " + id).setContentIntent(intent).build();
        n.flags |= flags;
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, 1000L);
    }

    private NLService startListener() {
        // The flag is set before create because a listener created while disabled stops itself, as
        // the next test shows.
        prefs.putBoolean("enabled", true);
        return Robolectric.buildService(NLService.class).create().get();
    }

    @Test
    public void listenerStoresAllowedAppNotificationKeepsIntentAndClearsIt() {
        NLService service = startListener();
        assertTrue(db.isAllowed(CHAT));
        PendingIntent intent = PendingIntent.getActivity(app, 0, new Intent("open.chat"), 0);
        StatusBarNotification sbn = sbn(CHAT, 7, 0, intent);
        shadowOf(service).addActiveNotification(sbn);
        // The notification is also added as active so the test can see the listener cancel it from
        // the status bar.
        service.onNotificationPosted(sbn);

        assertEquals(1, db.getRowCount("tbl_notification"));
        NotificationRecord row = db.getPage("tbl_notification", 0).get(0);
        // One assertion covers all four stored fields: "com.example.chat Title 7 Text 7 7".
        assertEquals(CHAT + " Title 7 Text 7 7", row.getPackageName() + " " + row.getTitle() + " " + row.getText() + " " + row.getPostId());
        // The listener keeps the very PendingIntent object under the post id "7" so a later tap
        // can send it.
        assertSame(intent, NSForegroundService.pendingIntents.get("7"));
        assertEquals(0, service.getActiveNotifications().length);
        assertEquals("nsapp.action.update", lastService().getAction());
    }

    @Test
    public void listenerRunsOnlyWhenEnabledAndSkipsOwnOngoingUnclearableBlockedAndRepeated() {
        // No enabled flag is set, so the service stops itself on create, and a post while disabled
        // stores neither notifications nor allow rows.
        NLService service = Robolectric.buildService(NLService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        StatusBarNotification early = sbn(CHAT, 1, 0, null);
        shadowOf(service).addActiveNotification(early);
        service.onNotificationPosted(early);
        assertEquals(0, db.getRowCount("tbl_allow_notification") + db.getRowCount("tbl_notification"));
        // Turned on later, the same service syncs: what shows is stored and cleared.
        prefs.putBoolean("enabled", true);
        StatusBarNotification later = sbn(CHAT, 8, 0, null);
        shadowOf(service).addActiveNotification(later);
        service.onNotificationPosted(later);
        assertEquals(2, db.getRowCount("tbl_notification"));
        assertEquals(0, service.getActiveNotifications().length);

        service = startListener();
        db.setAllowed(MAIL, false);
        // Tally for this block: own, ongoing (2), no-clear (3) and blocked MAIL (4) are skipped, 5
        // and 6 are stored, and the second post of 5 is ignored as a repeat. That makes 2 + 2 = 4
        // rows. The own notification also stays active, which with the blocked one gives 2.
        StatusBarNotification own = sbn(app.getPackageName(), 1, 0, null);
        shadowOf(service).addActiveNotification(own);
        service.onNotificationPosted(own);
        service.onNotificationPosted(sbn(CHAT, 2, Notification.FLAG_ONGOING_EVENT, null));
        service.onNotificationPosted(sbn(CHAT, 3, Notification.FLAG_NO_CLEAR, null));
        StatusBarNotification blocked = sbn(MAIL, 4, 0, null);
        shadowOf(service).addActiveNotification(blocked);
        service.onNotificationPosted(blocked);
        StatusBarNotification sbn = sbn(CHAT, 5, 0, null);
        service.onNotificationPosted(sbn);
        service.onNotificationPosted(sbn(CHAT, 6, 0, null));
        service.onNotificationPosted(sbn);
        assertEquals(4, db.getRowCount("tbl_notification"));
        // The blocked app's notification is not stored, so it stays in the status bar.
        assertEquals(2, service.getActiveNotifications().length);

        // A new sync keeps the stored flag of a known app.
        Robolectric.buildService(NLService.class).create();
        assertFalse(db.isAllowed(MAIL));
        assertTrue(db.isAllowed(CHAT));
    }

    /**
     * Rows go straight into the table for CHAT with titles n1..n<count> and post ids
     * 101..100+count and no text; the list shows the highest first.
     */
    private void storeRows(int count) {
        for (int i = 1; i <= count; i++) {
            ContentValues row = new ContentValues();
            row.put("packagename", CHAT);
            row.put("title", "n" + i);
            row.put("postid", 100 + i);
            db.insert("tbl_notification", row);
        }
    }

    /**
     * Inflates the foreground notification's custom RemoteViews to read the number it shows, so
     * the notification must carry a contentView.
     */
    private String shownCount(NSForegroundService service) {
        Notification shown = shadowOf(service).getLastForegroundNotification();
        return ((TextView) shown.contentView.apply(app, null).findViewById(R.id.tvNumber)).getText().toString();
    }

    private ServiceController<NSForegroundService> command(ServiceController<NSForegroundService> service, String action) {
        // startId 1 with flags 0; idle(0) then applies what the service posted to the main looper
        // before the caller asserts.
        service.withIntent(new Intent(app, NSForegroundService.class).setAction(action)).startCommand(0, 1);
        idle(0);
        return service;
    }

    @Test
    public void foregroundServiceShowsStoredCountAndHandlesActions() {
        prefs.putBoolean("enabled", true);
        storeRows(2);
        // Start with 2 stored rows shows "2" and schedules one alarm. Update after one more insert
        // shows "3", and rebind asks for exactly one listener rebind.
        ServiceController<NSForegroundService> controller = command(Robolectric.buildService(NSForegroundService.class).create(), "nsapp.action.start");
        NSForegroundService service = controller.get();
        assertEquals("2", shownCount(service));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        storeRows(1);
        command(controller, "nsapp.action.update");
        assertEquals("3", shownCount(service));
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        command(controller, "nsapp.action.rebind");
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
        // Stop undoes start: the service leaves the foreground, stops itself and cancels the alarm
        // it scheduled.
        command(controller, "nsapp.action.stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    private NsManagerActivity openManager() {
        // idle(0) lets the list load, done through the inline io scheduler and posted back to the
        // main looper, reach the adapter.
        NsManagerActivity activity = Robolectric.buildActivity(NsManagerActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private static String title(ListView list, int position) {
        return ((NotificationItem) list.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void listPagesFiftyAtATimeAndTapOpensDeletesAndDrops() {
        // The launcher filter on CHAT's Main activity gives a tapped row with no stored intent a
        // launch target.
        prefs.putBoolean("enabled", true);
        storeRows(60);
        ComponentName main = new ComponentName(CHAT, CHAT + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        NsManagerActivity activity = openManager();
        assertEquals("nsapp.action.start", lastService().getAction());
        ListView list = activity.findViewById(R.id.endListView);
        // The first page holds 50 of 60 rows, newest first: n60 down to n11.
        assertEquals(50, list.getCount());
        assertEquals("n60", title(list, 0));
        // Selecting the last loaded row, position 49, loads the remaining 10, so position 50 is
        // n10.
        list.setSelection(49);
        idle(0);
        assertEquals(60, list.getCount());
        assertEquals("n10", title(list, 50));

        // A stored PendingIntent is sent; without one the app is launched.
        NSForegroundService.pendingIntents.put("160", PendingIntent.getActivity(app, 0, new Intent("open.chat"), 0));
        // Position 0 is n60, post id 160, which has the stored intent.
        list.performItemClick(null, 0, 0);
        assertEquals("open.chat", shadowOf(app).getNextStartedActivity().getAction());
        // Nothing else was started, so sending the intent replaces launching the app.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The first tap deleted n60, so position 0 is now n59, post id 159, which has no stored
        // intent, and the app's launcher activity opens.
        list.performItemClick(null, 0, 0);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // Each tap deletes its row from the table and the adapter, so 60 becomes 58 and n58 moves
        // to the top.
        assertEquals(58, db.getRowCount("tbl_notification"));
        assertEquals(58, list.getCount());
        assertEquals("n58", title(list, 0));
    }

    @Test
    public void cleanAllDeletesEveryRowThenShowsTotalAndAd() {
        prefs.putBoolean("enabled", true);
        storeRows(3);
        NsManagerActivity activity = openManager();
        // Rows are deleted at once and the animation shows; after 3000 ms the result reports the 3
        // cleaned rows with a native ad.
        activity.findViewById(R.id.btnCleanAll).performClick();
        assertEquals(0, db.getRowCount("tbl_notification"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rlAnimation));
        idle(3000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.rlResult));
        assertEquals("3", text(activity, R.id.tvTotalNotifications));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rlNativeAd));
        // The "notification" preference reads 1 after a clean that removed rows; the empty case
        // below leaves it at 0.
        assertEquals(1, prefs.getInt("notification", 0));
    }

    @Test
    public void emptyListShowsNoNotificationsThenResultWithoutAdWhenAdsRemoved() {
        prefs.putBoolean("enabled", true);
        // With ads removed, the result screen keeps the native ad layout gone.
        App.adsRemoved = true;
        NsManagerActivity activity = openManager();
        // No rows shows the empty view, and the result after 3000 ms reports 0 with the no-junk
        // status.
        assertEquals(View.VISIBLE, visibility(activity, R.id.rlNoNotifications));
        idle(3000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.rlResult));
        assertEquals("0", text(activity, R.id.tvTotalNotifications));
        assertEquals(app.getString(R.string.no_junk_notification), text(activity, R.id.tvStatus));
        assertEquals(View.GONE, visibility(activity, R.id.rlNativeAd));
        assertEquals(0, prefs.getInt("notification", 0));
    }

    @Test
    public void settingsSwitchAndAppListReturnStateThatManagerApplies() {
        // Seeds an allow row for a package that is not installed and a blocked row for MAIL. The
        // enabled flag is never set, so the manager hides its list.
        ContentValues row = new ContentValues();
        row.put("packagename", "com.example.gone");
        row.put("allowed", 1);
        db.insert("tbl_allow_notification", row);
        row.put("packagename", MAIL);
        row.put("allowed", 0);
        db.insert("tbl_allow_notification", row);
        NsManagerActivity manager = openManager();
        assertEquals(View.GONE, visibility(manager, R.id.endListView));

        shadowOf(manager).clickMenuItem(R.id.action_setting);
        // The settings screen is opened for a result, and that result is what the manager applies
        // later.
        Intent open = shadowOf(manager).getNextStartedActivityForResult().intent;
        NSSettingActivity screen = Robolectric.buildActivity(NSSettingActivity.class, open).setup().get();
        idle(0);
        ListView apps = screen.findViewById(R.id.listView);
        // Loading the app list removes allow rows for packages no longer installed.
        assertFalse(db.exists("tbl_allow_notification", "packagename", "com.example.gone"));

        ((SwitchCompat) screen.findViewById(R.id.swEnabled)).setChecked(true);
        assertEquals("nsapp.action.start", lastService().getAction());
        // The service started by the switch finds the feature on and stays.
        assertFalse(shadowOf(Robolectric.buildService(NSForegroundService.class, lastService()).create().get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, apps.getVisibility());
        idle(0);
        // Two rows remain after the uninstalled package is dropped: CHAT, allowed by default, then
        // MAIL, still blocked.
        assertEquals(2, apps.getChildCount());
        SwitchCompat chat = apps.getChildAt(0).findViewById(R.id.swAllowedApp);
        assertTrue(chat.isChecked());
        assertFalse(((SwitchCompat) apps.getChildAt(1).findViewById(R.id.swAllowedApp)).isChecked());
        // Clicking a row's switch writes the new allowed state to the table immediately.
        chat.performClick();
        assertFalse(db.isAllowed(CHAT));
        screen.onBackPressed();
        assertTrue(prefs.getBoolean("enabled", false));
        storeRows(1);
        // Delivering the settings result makes the manager reload: its list shows again with the
        // one row stored meanwhile.
        shadowOf(manager).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle(0);
        assertEquals(View.VISIBLE, visibility(manager, R.id.endListView));
        assertEquals(1, ((ListView) manager.findViewById(R.id.endListView)).getCount());

        screen = Robolectric.buildActivity(NSSettingActivity.class, open).setup().get();
        ((SwitchCompat) screen.findViewById(R.id.swEnabled)).setChecked(false);
        assertEquals("nsapp.action.stop", lastService().getAction());
        assertEquals(View.GONE, visibility(screen, R.id.listView));
        screen.onBackPressed();
        assertFalse(prefs.getBoolean("enabled", true));
        shadowOf(manager).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(View.GONE, visibility(manager, R.id.endListView));
    }

    @Test
    public void settingsDestroyedMidLoadCancelsItsAppListTask() {
        // Queues AsyncTask work instead of running it, so the activity is destroyed before its
        // load runs. Running the queue afterwards stores no allow rows, so destroy cancelled the
        // task.
        List<Runnable> pending = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        Robolectric.buildActivity(NSSettingActivity.class).setup().pause().stop().destroy();
        pending.forEach(Runnable::run);
        assertEquals(0, db.getRowCount("tbl_allow_notification"));
    }
}
