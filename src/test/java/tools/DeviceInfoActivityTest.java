/*
 * Robolectric tests for the device information screen. Each test fakes memory, storage, sensors,
 * brightness or battery broadcasts, opens the activity, waits for its background pool and then
 * drains the main looper, and reads the figures from its text views. setUp gives every test the
 * same 8 GB of memory with 5 GB free, the storage stats on the files directory and one light
 * sensor. Battery figures arrive as ACTION_BATTERY_CHANGED intents built by battery; one test
 * sends them sticky before opening the screen, the others send them afterwards. The later tests
 * check that leaving the screen shuts its executor and stops the battery receiver.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tool.deviceinfo.DeviceInfoActivity;
import com.valsalix.gamebooster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceInfoActivity activity;

    @Before
    public void setUp() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 5 GB free of 8 GB leaves 3 GB used, which is 37.5% and is shown cut down to 37%.
        memory.availMem = 5L << 30;
        memory.totalMem = 8L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 4 KB blocks: 1 GB, a quarter of it free
        ShadowStatFs.registerStats(app.getFilesDir(), 262144, 65536, 65536);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    }

    /**
     * Builds a battery-changed intent with fixed presence, technology and voltage; the 4123 mV
     * voltage is what shows as 4.1V.
     */
    private Intent battery(int health, int level, int plugged, int status, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("present", true).putExtra("health", health)
                .putExtra("level", level).putExtra("plugged", plugged).putExtra("status", status)
                .putExtra("technology", "Li-ion").putExtra("temperature", temperature).putExtra("voltage", 4123);
    }

    /**
     * Sending only queues the delivery; idling the main looper runs the receiver before the caller
     * reads the views.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * shutdown must come before awaitTermination so that the wait can return true once the queued
     * tasks end instead of running out the timeout; the final idle then runs what those tasks
     * posted to the main thread.
     */
    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        activity.executor.shutdown();
        assertTrue(activity.executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsDeviceBatteryAndSensorFigures() throws Exception {
        // 128 of the 0 to 255 brightness range is 50.2%, shown as 50%.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // Sent sticky before opening so the receiver gets it when it registers: health 2 is good,
        // plugged 2 is USB, status 2 is charging, and 315 tenths of a degree is 31.5°C, or 88.7°F
        // shown as 88.
        app.sendStickyBroadcast(battery(2, 80, 2, 2, 315));
        open();
        assertEquals(android.os.Build.MODEL, text(R.id.tvDeviceName));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), text(R.id.tvCpuCore));
        assertEquals("3.0 GB/8.0 GB 37%", text(R.id.tvRamUsed) + " " + text(R.id.tvRamPercentage));
        // Used storage is the 1 GB total minus the free quarter, so 768 MB or 75%.
        assertEquals("768.0 MB/1.0 GB 75%", text(R.id.tvStorageUsed) + " " + text(R.id.tvStoragePercentage));
        assertEquals("50%", text(R.id.tvDisplayPercentage));
        assertEquals("Good 80% USB Charging Li-ion", text(R.id.tvBatteryHealth) + " " + text(R.id.tvBatteryPercentage)
                + " " + text(R.id.tvBatteryPower) + " " + text(R.id.tvBatteryCharging) + " " + text(R.id.tvBatteryTechnology));
        assertEquals("31.5°C / 88°F 4.1V", text(R.id.tvBatteryTemperature) + " " + text(R.id.tvBatteryVoltage));
        assertTrue(text(R.id.tvBatteryCapacity).endsWith("mAh"));
        assertEquals("Yes No", text(R.id.tvLight) + " " + text(R.id.tvGyroscope));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.llAd)).getChildCount());
    }

    @Test
    public void batteryBroadcastRulesAndBackUnregisters() throws Exception {
        open();
        // Health 2 and status 5 set Good and Full, and 300 tenths sets 30.0°C / 86°F; the next
        // intent then shows which of these figures it keeps.
        broadcast(battery(2, 50, 1, 5, 300));
        // unknown health and status keep their texts; level is clamped; no plug shows the battery
        broadcast(battery(1, 150, 0, 1, 0));
        // The zero temperature in the second intent also left the earlier 30.0°C / 86°F in place.
        assertEquals("Good 100% Battery Full 30.0°C / 86°F", text(R.id.tvBatteryHealth) + " " + text(R.id.tvBatteryPercentage)
                + " " + text(R.id.tvBatteryPower) + " " + text(R.id.tvBatteryCharging) + " " + text(R.id.tvBatteryTemperature));
        // The level extra on a power-disconnected intent is not read, so the earlier 100% stays.
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED).putExtra("level", 10));
        assertEquals("100%", text(R.id.tvBatteryPercentage));
        // Status -1 with no plug shows Discharging.
        broadcast(battery(2, 40, 0, -1, 300));
        assertEquals("Discharging", text(R.id.tvBatteryCharging));

        // After back the receiver must be gone, so the later intent with level 20 leaves the
        // percentage at 40%.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        broadcast(battery(3, 20, 0, 3, 400));
        assertEquals("40%", text(R.id.tvBatteryPercentage));
    }

    @Test
    public void leavingByBackOrOtherwiseEndsThePoolAndTheReceiver() {
        // Runs once for back and once for the pause, stop and destroy path, because either way of
        // leaving must shut the pool and unregister the receiver.
        for (boolean back : new boolean[]{true, false}) {
            ActivityController<DeviceInfoActivity> screen = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
            activity = screen.get();
            // Kept before leaving so that it can still be checked afterwards.
            ThreadPoolExecutor pool = activity.executor;
            if (back) {
                activity.onBackPressed();
            } else {
                screen.pause().stop().destroy();
            }
            assertTrue(pool.isShutdown());
            broadcast(battery(2, 20, 0, 3, 400));
            // A 20% on screen would mean a receiver was still registered after leaving.
            assertFalse(text(R.id.tvBatteryPercentage).equals("20%"));
        }
    }

    @Test
    public void removableStorageIsAddedToInternal() throws Exception {
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The removable volume reports 1 GB with no free blocks, adding 1 GB used to the internal
        // 768 MB: 1.75 GB of 2.0 GB, shown as 1.8 GB and 87%.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 0, 0);
        open();
        assertEquals("1.8 GB/2.0 GB 87%", text(R.id.tvStorageUsed) + " " + text(R.id.tvStoragePercentage));
    }
}
