/*
 * Robolectric tests for the widget switches and the four overlay services. The Widgets screen
 * starts and ends services with action intents made from a base action plus ".start", ".stop" or
 * ".permanent", and it stores each switch under a preference key. The four arrays hold one entry
 * per widget in the same order, so index i ties together a switch, its key, its action and its
 * service. Service tests build a service with a start intent, then read its overlay windows from
 * the shadow window manager and its foreground notification from the inflated views. Intents that
 * a service starts are only queued, so the tests deliver them again through the same controller
 * with rising start ids.
 */
package widgets;

import static android.graphics.Color.parseColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.tool.widget.crosshair.CrossHairService;
import com.tool.widget.fps.FpsService;
import com.tool.widget.memory.MemoryService;
import com.tool.widget.temperature.TempService;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.SettingActivity;
import com.valsalix.gamebooster.ui.WidgetsActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import events.TempUnitChangeEvent;
import unnamed.AppPreferences;
import unnamed.CrossHairWidgetEvent;
import unnamed.FpsWidgetEvent;
import unnamed.OverlayPermissionDialog;

/**
 * Game widgets: the Widgets screen, the four overlay services and their notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final int[] SWITCHES = {R.id.swCrossHair, R.id.swFPS, R.id.swRAM, R.id.swTemp};
    private static final String[] KEYS = {"crosshair", "fps", "memory", "temperature"};
    private static final String[] ACTIONS = {"com.crosshair", "com.fps", "com.memory", "com.temp"};
    private static final Class<?>[] SERVICES = {CrossHairService.class, FpsService.class, MemoryService.class, TempService.class};

    @Before
    public void setUp() {
        // Frames (and the view traversals that hold back other messages) come only as the clock
        // moves: idle() lets them through, and it ends while the FPS counter runs.
        ShadowChoreographer.setPaused(true);
        // With frames 16 ms apart, each idle() lets about six frames through, and the FPS test
        // counts on this spacing.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private static void idle() {
        // A bounded step rather than a full idle: it moves the paused clock 100 ms and runs only
        // what falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AppPreferences prefs() {
        return AppPreferences.getInstance(app);
    }

    private void assertStarted(Class<?> service, String action) {
        // Takes the oldest queued service start, so calls must follow the order in which the code
        // starts services; an empty queue gives null and fails here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    private <T extends Service> ServiceController<T> start(Class<T> service, String action) {
        // Creates the service and delivers its first start command with flags 0 and start id 1;
        // later commands in the tests use ids 2 to 4.
        return Robolectric.buildService(service, new Intent(action)).create().startCommand(0, 1);
    }

    private List<View> windows() {
        // The overlay views currently added through the window manager; an empty list means the
        // widget window was removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Shows the service's foreground notification and taps the view with the given id. */
    private View tapNotification(Service service, int id) {
        // The view is inflated from the notification before the click, so its texts show the state
        // from before the tap; the click fires the view's action, and idle() then runs what that
        // action posted.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        shown.findViewById(id).performClick();
        idle();
        return shown;
    }

    private static int color(View window) {
        // Reads the private foregroundPaint of the circular progress view by reflection to get the
        // colour it draws with.
        return ((Paint) ReflectionHelpers.getField(window.findViewById(R.id.circularProgress), "foregroundPaint")).getColor();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Checks the window starts centred, then drags it by its handle to (100, 200). */
    private void assertCentredAndDrags(View window, int handle, int statusBar) {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // The starting x is half the screen width less half the window's own width; y takes the
        // height less 25 dp, halves it, then subtracts half the window height.
        assertEquals(dm.widthPixels / 2 - window.getMeasuredWidth() / 2, params(window).x);
        assertEquals((int) (dm.heightPixels - 25 * dm.density) / 2 - window.getMeasuredHeight() / 2, params(window).y);
        View grip = window.findViewById(handle);
        // A lone ACTION_MOVE with no DOWN before it is enough to move the window: it is placed so
        // the handle's centre sits on the touch point, and y is also reduced by the status bar
        // height.
        grip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0));
        assertEquals(100 - grip.getMeasuredWidth() / 2, params(window).x);
        assertEquals(200 - grip.getMeasuredHeight() / 2 - statusBar, params(window).y);
    }

    @Test
    public void switchesStartAndEndTheirServices() {
        // With overlay drawing allowed, each switch click goes straight to its service.
        ShadowSettings.setCanDrawOverlays(true);
        WidgetsActivity screen = Robolectric.buildActivity(WidgetsActivity.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            screen.findViewById(SWITCHES[i]).performClick();
            // The first click starts the service and stores true; the second asks it to end for
            // good with ".permanent" and stores false.
            assertStarted(SERVICES[i], ACTIONS[i] + ".start");
            assertTrue(prefs().getBoolean(KEYS[i], false));
            screen.findViewById(SWITCHES[i]).performClick();
            assertStarted(SERVICES[i], ACTIONS[i] + ".permanent");
            assertFalse(prefs().getBoolean(KEYS[i], true));
        }
    }

    @Test
    public void withoutOverlayPermissionSwitchTurnsBackAndDialogOpensSettings() {
        // Overlay drawing is not granted here, so every switch click is refused.
        WidgetsActivity screen = Robolectric.buildActivity(WidgetsActivity.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            SwitchCompat sw = screen.findViewById(SWITCHES[i]);
            sw.performClick();
            // The switch turns itself back off, no service starts and no key is written.
            assertFalse(sw.isChecked());
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(prefs().contains(KEYS[i]));
        }
        // After idling, the permission dialog fragment is on the screen, and its positive button
        // opens the overlay permission settings for this app's package.
        idle();
        assertTrue(screen.getSupportFragmentManager().getFragments().get(0) instanceof OverlayPermissionDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    }

    @Test
    public void storedSwitchesComeBackOnAndWidgetEventsTurnThemOff() {
        // With all four keys stored as true, the screen comes up with every switch on and starts
        // every service during setup.
        for (String key : KEYS) {
            prefs().putBoolean(key, true);
        }
        WidgetsActivity screen = Robolectric.buildActivity(WidgetsActivity.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            assertTrue(((SwitchCompat) screen.findViewById(SWITCHES[i])).isChecked());
            assertStarted(SERVICES[i], ACTIONS[i] + ".start");
        }
        // The events are posted on the main thread and the switches change with no idle in
        // between; only crosshair and FPS are checked here.
        EventBus.getDefault().post(new CrossHairWidgetEvent());
        EventBus.getDefault().post(new FpsWidgetEvent());
        assertFalse(screen.crossHairSwitch.isChecked());
        assertFalse(screen.fpsSwitch.isChecked());
    }

    @Test
    public void crosshairIsCentredDraggableAndItsNotificationToggles() {
        prefs().putBoolean("crosshair", true);
        ServiceController<CrossHairService> service = start(CrossHairService.class, "com.crosshair.start");
        // The window is dragged by the float_id handle, using the status bar height that the
        // service itself reports.
        assertCentredAndDrags(windows().get(0), R.id.float_id, service.get().getStatusBarHeight());

        // The first tap on the action turns the crosshair off: the notification still read enabled
        // when it was tapped, the key becomes false and a ".stop" is queued for the service.
        View shown = tapNotification(service.get(), R.id.llAction);
        assertEquals(app.getString(R.string.crosshair_enabled), text(shown, R.id.tvStatus));
        assertFalse(prefs().getBoolean("crosshair", true));
        assertStarted(CrossHairService.class, "com.crosshair.stop");
        // Delivering the queued ".stop" removes the overlay window, but the service keeps running.
        service.withIntent(new Intent("com.crosshair.stop")).startCommand(0, 2);
        assertTrue(windows().isEmpty());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // A second tap reverses this: the notification read disabled, the key goes back to true
        // and a ".start" is queued, and delivering it brings back one window.
        shown = tapNotification(service.get(), R.id.llAction);
        assertEquals(app.getString(R.string.crosshair_disabled), text(shown, R.id.tvStatus));
        assertTrue(prefs().getBoolean("crosshair", false));
        assertStarted(CrossHairService.class, "com.crosshair.start");
        service.withIntent(new Intent("com.crosshair.start")).startCommand(0, 3);
        assertEquals(1, windows().size());

        // Tapping the notification text opens the settings screen.
        tapNotification(service.get(), R.id.llText);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fpsWindowShowsFrameRateUntilEnded() {
        ServiceController<FpsService> service = start(FpsService.class, "com.fps.start");
        View window = windows().get(0);
        // Unlike the other widgets, this window is pinned to the top end corner and is not
        // centred.
        assertEquals(Gravity.TOP | Gravity.END, params(window).gravity);
        // 70 steps of 16 ms move the clock 1.12 s, past the counter's first full second.
        for (int i = 0; i < 70; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // 63 frames, 16 ms apart, in 1.008 s.
        assertEquals("62.5 fps", text(window, R.id.tv_fps));

        // After ".permanent" no window remains; slower 50 ms frames over 1.5 s would read 20 fps
        // if the counter were still running, but the text stays at 62.5 fps.
        service.withIntent(new Intent("com.fps.permanent")).startCommand(0, 2);
        assertTrue(windows().isEmpty());
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("62.5 fps", text(window, R.id.tv_fps));
    }

    private void setFreeMemory(long free) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = free;
        // Total memory is fixed at 4096 MB, so only the free amount changes the percentage.
        info.totalMem = 4096L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Waits, in real time as the RAM timer does, until the text reads the expected figure. */
    private static void awaitText(TextView text, String expected) throws InterruptedException {
        // At most 150 rounds of a 50 ms sleep, about 7.5 s of real time, each followed by a 100 ms
        // idle that runs whatever the timer posted.
        for (int tick = 0; tick < 150 && !text.getText().toString().equals(expected); tick++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, text.getText().toString());
    }

    @Test
    public void ramWindowShowsPercentInUseEveryFiveSeconds() throws Exception {
        // 1536 MB free of 4096 MB leaves 2560 MB used, which is 62.5%, shown as 62 with progress
        // 62 and the #FF9800 colour.
        setFreeMemory(1536L << 20);
        ServiceController<MemoryService> service = start(MemoryService.class, "com.memory.start");
        View window = windows().get(0);
        assertCentredAndDrags(window, R.id.rlFloat, service.get().getStatusBarHeight());
        awaitText(window.findViewById(R.id.tvRAM), "62");
        assertEquals(62f, (float) ReflectionHelpers.getField(window.findViewById(R.id.circularProgress), "progress"), 0f);
        assertEquals(parseColor("#FF9800"), color(window));
        // 400 MB free leaves 3696 MB used, which is 90.2%, shown as 90 and drawn in #FF5722.
        setFreeMemory(400L << 20);
        awaitText(window.findViewById(R.id.tvRAM), "90");
        assertEquals(parseColor("#FF5722"), color(window));
        // Ends the service with its permanent command before the test finishes.
        service.withIntent(new Intent("com.memory.permanent")).startCommand(0, 2);
    }

    /** Holds the RAM timer inside its memory reading until the test lets it go. */
    @Implements(ActivityManager.class)
    public static class HeldMemoryReading extends ShadowActivityManager {
        /**
         * Static so that the test can reach them; each one counts down only once, so after the
         * first reading is released, later readings pass straight through.
         */
        static final CountDownLatch reading = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);

        /**
         * Signals that a reading has begun, waits up to 5 s for the test to release it and then
         * reads as usual; the override applies only from SDK 34.
         */
        @Implementation(minSdk = 34, methodName = "getMemoryInfo")
        @Override
        protected void getMemoryInfoU(ActivityManager.MemoryInfo info) {
            reading.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            super.getMemoryInfoU(info);
        }
    }

    @Test
    @Config(shadows = HeldMemoryReading.class)
    public void endingRamWidgetDuringAReadingLetsTheReadingFinish() throws Exception {
        setFreeMemory(1536L << 20);
        ServiceController<MemoryService> service = start(MemoryService.class, "com.memory.start");
        View window = windows().get(0);
        // Waits until the timer thread is inside the reading, so that the end command below
        // arrives while a reading is under way.
        assertTrue(HeldMemoryReading.reading.await(5, TimeUnit.SECONDS));
        service.withIntent(new Intent("com.memory.permanent")).startCommand(0, 2);
        // The reading is released only after the service has ended.
        HeldMemoryReading.release.countDown();
        // The reading under way posts its figure; it must not throw on its timer thread.
        awaitText(window.findViewById(R.id.tvRAM), "62");
    }

    /**
     * Temperature is given in tenths of a degree, as BatteryManager reports it.
     */
    private static Intent battery(int tenthsOfDegree) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree);
    }

    @Test
    public void temperatureWindowShowsStoredUnitAndFollowsUnitEvent() {
        // Restarted with no intent, nothing is shown, and a unit change waits for the window.
        ServiceController<TempService> restarted = Robolectric.buildService(TempService.class).create().startCommand(0, 1);
        restarted.get().onAfterTempUnitChange(new TempUnitChangeEvent(true));
        restarted.destroy();
        // Sent sticky so that the service started next reads 35.2°C as it registers, shown as 35
        // in Celsius with the #FF9800 colour.
        app.sendStickyBroadcast(battery(352));
        ServiceController<TempService> service = start(TempService.class, "com.temp.start");
        View window = windows().get(0);
        assertCentredAndDrags(window, R.id.rlFloat, service.get().getStatusBarHeight());
        assertEquals("35" + app.getString(R.string.celsius), text(window, R.id.tvTemp) + text(window, R.id.tvTempUnit));
        assertEquals(parseColor("#FF9800"), color(window));

        // Storing false selects Fahrenheit; after the event the same 35.2°C becomes 95.36°F, shown
        // as 95.
        prefs().putBoolean("temp_unit", false);
        EventBus.getDefault().post(new TempUnitChangeEvent(true));
        assertEquals("95" + app.getString(R.string.fahrenheit), text(window, R.id.tvTemp) + text(window, R.id.tvTempUnit));

        // 45.2°C is 113.36°F, shown as 113 while the unit stays Fahrenheit, and this reading
        // switches the colour to #FF5722.
        app.sendBroadcast(battery(452));
        idle();
        assertEquals("113", text(window, R.id.tvTemp));
        assertEquals(parseColor("#FF5722"), color(window));
        service.destroy();
    }

    @Test
    public void servicesHideShowAndEndAndCloseEndsFpsRamAndTemperature() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each service is checked in turn, with its key first stored as true so that the later
        // notification tap has a value to turn false.
        for (int i = 0; i < SERVICES.length; i++) {
            prefs().putBoolean(KEYS[i], true);
            ServiceController<? extends Service> service = start(SERVICES[i].asSubclass(Service.class), ACTIONS[i] + ".start");
            assertEquals(1, windows().size());
            // The crosshair is skipped here because its notification action toggles it off and on
            // instead, as the crosshair test shows.
            if (i > 0) {
                // ".stop" only hides the widget: the window goes, but the one notification stays
                // and the service does not stop itself.
                service.withIntent(new Intent(ACTIONS[i] + ".stop")).startCommand(0, 2);
                assertTrue(windows().isEmpty());
                assertEquals(1, shadowOf(notifications).size());
                assertFalse(shadowOf(service.get()).isStoppedBySelf());
                service.withIntent(new Intent(ACTIONS[i] + ".start")).startCommand(0, 3);
                assertEquals(1, windows().size());
                // For these three services, the notification action asks to end them: it stores
                // false and queues ".permanent".
                tapNotification(service.get(), R.id.llAction);
                assertFalse(prefs().getBoolean(KEYS[i], true));
                assertStarted(SERVICES[i], ACTIONS[i] + ".permanent");
            }
            // ".permanent" removes the window, stops the service itself and clears every
            // notification, which is why the next service starts with none left.
            service.withIntent(new Intent(ACTIONS[i] + ".permanent")).startCommand(0, 4);
            assertTrue(windows().isEmpty());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            service.destroy();
        }
    }
}
