/*
 * Shows a read-only device summary screen. Model, brand, OS, CPU and sensor rows are filled on the
 * main thread during onCreate. RAM, storage and display figures are computed on a three-thread
 * pool, and each loader hands its results back through runOnUiThread to a matching update method.
 * Battery rows are filled by a broadcast receiver each time the battery state changes.
 * releaseResources shuts the pool down and unregisters the receiver; it is called from both
 * onBackPressed and onDestroy, so it runs twice on a back press.
 */
package com.tool.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import androidx.appcompat.app.ActionBar;
import unnamed.AppUtils;
import unnamed.BannerAdManager;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.StorageInfo;
import unnamed.StorageUtils;

public class DeviceInfoActivity extends AppCompatActivity {

    /**
     * Created in onCreate and set to null by releaseResources, so startRamLoad, startStorageLoad
     * and startDisplayLoad must run between those two calls or they throw NullPointerException.
     */
    public ThreadPoolExecutor executor;
    /**
     * Set from App.refreshPremiumState in onCreate; when true, no banner is requested.
     */
    public boolean adFree;
    /**
     * Also receives ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED, which carry no "present"
     * extra, so the default of false makes those intents update nothing; only BATTERY_CHANGED
     * fills the rows.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("present", false)) {
                // -1 marks "no text chosen": a health value outside the six cases, such as unknown
                // or a missing extra read as 0, leaves the previous health text in place.
                int displayId = -1;
                switch (intent.getIntExtra("health", 0)) {
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        displayId = R.string.battery_health_good;
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        displayId = R.string.battery_health_overheat;
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        displayId = R.string.battery_health_dead;
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        displayId = R.string.battery_health_over_voltage;
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        displayId = R.string.battery_health_unspecified_failure;
                        break;
                    case BatteryManager.BATTERY_HEALTH_COLD:
                        displayId = R.string.battery_health_cold;
                        break;
                }

                if (displayId != -1) {
                    ((TextView) findViewById(R.id.tvBatteryHealth)).setText(getString(displayId));
                }

                // Taken directly as a percentage with no division by the scale extra, then clamped
                // to 0..100 so the text and progress bar agree; a missing extra shows 0%.
                int level = intent.getIntExtra("level", 0);

                if (level > 100) {
                    level = 100;
                }

                if (level < 0) {
                    level = 0;
                }

                ((TextView) findViewById(R.id.tvBatteryPercentage)).setText(level + "%");
                ((ProgressBar) findViewById(R.id.pbBatteryProgress)).setProgress(level);
                // Starts at "none", so 0 and any value that matches none of the three cases (for
                // example combined flags) show as unplugged.
                int pluggedId = R.string.battery_plugged_none;

                switch (intent.getIntExtra("plugged", 0)) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        pluggedId = R.string.battery_plugged_ac;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        pluggedId = R.string.battery_plugged_usb;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        pluggedId = R.string.battery_plugged_wireless;
                        break;
                }
                ((TextView) findViewById(R.id.tvBatteryPower)).setText(getString(pluggedId));

                // Unknown status (1) leaves the text unchanged
                switch (intent.getIntExtra("status", -1)) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        displayId = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        displayId = R.string.battery_status_charging;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    // A missing status extra reads as -1 and falls here, so it shows discharging;
                    // NOT_CHARGING below also shows the discharging text.
                    default:
                        displayId = R.string.battery_status_discharging;
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        displayId = R.string.battery_status_discharging;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        displayId = R.string.battery_status_full;
                        break;
                }

                // displayId still holds the health result from above, but the status switch
                // reassigns it in every branch, so only the status decides this.
                if (displayId != -1) {
                    ((TextView) findViewById(R.id.tvBatteryCharging)).setText(getString(displayId));
                }
                if (intent.getExtras() != null) {
                    String technology = intent.getExtras().getString("technology");
                    // Only an exact empty string is skipped; any other value, including a missing
                    // key, is passed to setText.
                    if (!"".equals(technology)) {
                        ((TextView) findViewById(R.id.tvBatteryTechnology)).setText(technology);
                    }
                }

                // Reported in tenths of a degree: 315 becomes 31.5°C, and 1.8 × 31.5 + 32 = 88.7
                // is truncated to 88°F. Zero or negative readings leave the text unchanged.
                int temperature = intent.getIntExtra("temperature", 0);
                if (temperature > 0) {
                    float celsius = ((float) temperature) / 10.0f;
                    ((TextView) findViewById(R.id.tvBatteryTemperature)).setText(celsius + "°C / " + ((int) ((1.8d * ((double) celsius)) + 32.0d)) + "°F");
                }
                // Reported in millivolts: 4123 becomes 4.123 and is formatted as "4.1V"; US
                // symbols keep the decimal separator a dot in every locale.
                int voltage = intent.getIntExtra("voltage", 0);
                if (voltage > 0) {
                    ((TextView) findViewById(R.id.tvBatteryVoltage)).setText(new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US)).format(voltage / 1000.0f) + "V");
                }
                // Re-read by reflection on every battery broadcast; a result of 0 means both
                // lookups failed or returned nothing, and the row keeps its previous text.
                int capacity = getBatteryCapacity();
                if (capacity > 0) {
                    ((TextView) findViewById(R.id.tvBatteryCapacity)).setText(capacity + "mAh");
                }
            }
        }
    };

    /**
     * Sends the toolbar up arrow through the same path as the back key, so resources are released
     * and the activity finishes.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    // Reads the battery design capacity through the hidden PowerProfile class
    public int getBatteryCapacity() {
        // Stays 0 unless both reflective steps succeed. If the constructor fails, powerProfile
        // stays null and invoking the instance method on null throws, which the second catch
        // absorbs.
        double capacity = 0.0;
        Object powerProfile = null;
        try {
            powerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(new Class[]{Context.class}).newInstance(new Object[]{this});
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            capacity = (Double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", new Class[]{String.class}).invoke(powerProfile, new Object[]{"battery.capacity"});
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Truncates toward zero, so a profile value of 3000.7 is shown as 3000.
        return (int) capacity;
    }

    /**
     * Must run on the main thread; loadDisplayInfo calls it through runOnUiThread.
     */
    public final void updateDisplayInfo(int brightnessPercent, int widthPixels, int heightPixels, int densityDpi, String isTouchEnabled) {
        TextView tvDisplayPercentage = findViewById(R.id.tvDisplayPercentage);
        ProgressBar pbDisplayProgress = findViewById(R.id.pbDisplayProgress);
        TextView tvDisplayResolution = findViewById(R.id.tvDisplayResolution);
        TextView tvDisplayDpi = findViewById(R.id.tvDisplayDpi);
        TextView tvDisplayTouch = findViewById(R.id.tvDisplayTouch);

        tvDisplayPercentage.setText(brightnessPercent + "%");
        pbDisplayProgress.setProgress(brightnessPercent);
        tvDisplayResolution.setText(widthPixels + " x " + heightPixels);
        tvDisplayDpi.setText(String.valueOf(densityDpi));
        tvDisplayTouch.setText(isTouchEnabled);
    }

    /**
     * Runs on a pool thread; it only reads settings, metrics and package features, and touches no
     * views.
     */
    public final void loadDisplayInfo() {
        ContentResolver cr = getContentResolver();

        int brightness;
        try {
            brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // Fallback when the setting is absent; 125 × 100 / 255 shows as 49%.
            brightness = 125;
        }

        // Integer division maps the 0..255 setting to 0..100: 255 gives 100, and 128 gives 12800 /
        // 255 = 50.
        int brightnessPercent = (brightness * 100) / 255;

        // Density is a multiple of 160 dpi, so a factor of 2.75 yields 440. This uses the
        // activity's resources, while the resolution below comes from the system resources.
        int densityDpi = (int) (getResources().getDisplayMetrics().density * 160f);

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        PackageManager packageManager = getPackageManager();
        String isTouchEnabled;
        // Only multitouch support is checked, and the answer is a literal "Yes" or "No" rather
        // than the R.string.yes resource used by the sensor rows.
        if (packageManager.hasSystemFeature("android.hardware.touchscreen.multitouch")) {
            isTouchEnabled = "Yes";
        } else {
            isTouchEnabled = "No";
        }

        runOnUiThread(() -> DeviceInfoActivity.this.updateDisplayInfo(brightnessPercent, widthPixels, heightPixels, densityDpi, isTouchEnabled));
    }

    public final void updateRamInfo(int ramPercentage, String usedMemoryString) {

        TextView tvRamPercentage = findViewById(R.id.tvRamPercentage);
        TextView tvRamUsed = findViewById(R.id.tvRamUsed);
        ProgressBar ramProgress = findViewById(R.id.ramProgress);

        tvRamPercentage.setText(ramPercentage + "%");
        tvRamUsed.setText(usedMemoryString);
        ramProgress.setProgress(ramPercentage);
    }

    /**
     * Runs on a pool thread. Example: total 8 GiB and available 3 GiB give used 5 GiB, 62.5
     * percent, shown as 62%.
     */
    public final void loadRamInfo() {

        long availableMemory = AppUtils.getAvailableMemory(this);
        long totalMemory = AppUtils.getTotalMemory(this);
        long usedMemory = totalMemory - availableMemory;
        // A total of 0 makes 0 / 0.0 NaN, which is not below 0 and casts to 0 in the int
        // conversion further down.
        double usedMemoryDouble = (usedMemory / (double) totalMemory) * 100;
        // Clamps to 0 when the reported available memory exceeds the total, since used would then
        // be negative.
        if (usedMemoryDouble < 0) {
            usedMemoryDouble = 0;
        }
        String usedMemoryString = StorageUtils.formatSize(usedMemory) + "/" + StorageUtils.formatSize(totalMemory);
        final int ramPercentage = (int) usedMemoryDouble;


        runOnUiThread(() -> updateRamInfo(ramPercentage, usedMemoryString));
    }

    public final void updateStorageInfo(int storagePercentage, String usedStorageString) {
        TextView tvStoragePercentage = findViewById(R.id.tvStoragePercentage);
        TextView tvStorageUsed = findViewById(R.id.tvStorageUsed);
        ProgressBar pbStorageProgress = findViewById(R.id.pbStorageProgress);

        tvStoragePercentage.setText(storagePercentage + "%");
        tvStorageUsed.setText(usedStorageString);
        pbStorageProgress.setProgress(storagePercentage);
    }


    /**
     * Runs off the main thread. Removable and internal figures are summed. With no removable
     * storage (null), only the internal figures are used.
     */
    public final void loadStorageInfo() {

        StorageInfo externalStorage = StorageUtils.getExternalStorage();
        StorageInfo internalStorage = StorageUtils.getInternalStorage(this);

        long availableStorage;
        long totalStorage;

        // Example: internal 128 GB total and 40 GB free plus removable 64 GB total and 60 GB free
        // give used 192 − 100 = 92 GB, which is 47.9 percent and is shown as 47%.
        if (externalStorage != null) {
            availableStorage = externalStorage.free + internalStorage.free;
            totalStorage = externalStorage.total + internalStorage.total;
        } else {
            // internalStorage is dereferenced in both branches, so getInternalStorage must return
            // non-null here.
            availableStorage = internalStorage.free;
            totalStorage = internalStorage.total;
        }

        long usedStorage = totalStorage - availableStorage;
        // As with RAM, a zero total gives NaN, which ends up as 0% after the int cast.
        double usedStorageDouble = (usedStorage / (double) totalStorage) * 100;

        if (usedStorageDouble < 0) {
            usedStorageDouble = 0;
        }

        String usedStorageString = StorageUtils.formatSize(usedStorage) + "/" + StorageUtils.formatSize(totalStorage);

        final int storagePercentage = (int) usedStorageDouble;

        runOnUiThread(() -> updateStorageInfo(storagePercentage, usedStorageString));
    }

    /**
     * BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state right
     * after registering, without waiting for a change.
     */
    public final void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        registerReceiver(batteryReceiver, intentFilter);
    }

    public final void updateCpuInfo() {
        TextView tvCpuCore = findViewById(R.id.tvCpuCore);
        TextView tvCpuHardware = findViewById(R.id.tvCpuHardware);

        // Counts the processors available to the Java runtime, which may be fewer than the
        // physical cores.
        int cores = Runtime.getRuntime().availableProcessors();

        tvCpuCore.setText(String.valueOf(cores));
        // Build.HARDWARE holds the hardware name reported by the kernel command line or board, not
        // a marketing CPU name.
        tvCpuHardware.setText(Build.HARDWARE);
    }

    /**
     * Each start method queues one task; with three pool threads, the display, RAM and storage
     * loaders can run at the same time.
     */
    public final void startDisplayLoad() {
        executor.execute(() -> loadDisplayInfo());
    }

    public final void updateDeviceInfo() {
        TextView tvDeviceName = findViewById(R.id.tvDeviceName);
        TextView tvDeviceBrand = findViewById(R.id.tvDeviceBrand);
        TextView tvDeviceOS = findViewById(R.id.tvDeviceOS);

        tvDeviceName.setText(Build.MODEL);
        tvDeviceBrand.setText(Build.BRAND);
        tvDeviceOS.setText(Build.VERSION.RELEASE);
    }

    public final void startRamLoad() {
        executor.execute(() -> loadRamInfo());
    }

    /**
     * Only sets "yes" for sensors that exist; for a missing sensor the row keeps whatever text the
     * layout gives it.
     */
    public final void checkSensors() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            ((TextView) findViewById(R.id.tvAccerometer)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            ((TextView) findViewById(R.id.tvGravity)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            ((TextView) findViewById(R.id.tvProximity)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
            ((TextView) findViewById(R.id.tvTemperature)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            ((TextView) findViewById(R.id.tvGyroscope)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            ((TextView) findViewById(R.id.tvPressure)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            ((TextView) findViewById(R.id.tvLight)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            ((TextView) findViewById(R.id.tvMagnetic)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
            ((TextView) findViewById(R.id.tvHumidity)).setText(getString(R.string.yes));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            ((TextView) findViewById(R.id.tvRotation)).setText(getString(R.string.yes));
        }
    }

    public final void startStorageLoad() {
        executor.execute(() -> loadStorageInfo());
    }

    /**
     * On the second call, the executor is already null and unregistering a receiver that is no
     * longer registered throws IllegalArgumentException, which the catch absorbs. shutdown lets
     * tasks already queued finish, and they may still post to the UI afterwards.
     */
    public final void releaseResources() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The super call may already finish the activity; releaseResources and finish still run
        // afterwards, and onDestroy later calls releaseResources again.
        super.onBackPressed();
        releaseResources();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        // Decides the banner before any view work; the network check also skips the ad request
        // when offline.
        adFree = App.refreshPremiumState();

        if (!adFree && AppUtils.isNetworkAvailable(this)) {
            BannerAdManager.getInstance().showBanner(this, getString(R.string.unity_device_info_activity_banner_id));
        }

        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor; the
        // pool must exist before the start methods below are called.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Handles the up arrow enabled above; without this listener, tapping it would do nothing
        // here.
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        // Registered before the other rows are filled, so the battery rows may update while the
        // remaining setup runs.
        registerBatteryReceiver();
        updateDeviceInfo();
        startRamLoad();
        startStorageLoad();
        updateCpuInfo();
        startDisplayLoad();
        checkSensors();
    }

    @Override
    public void onDestroy() {
        // Also when the screen goes without the back button, for example on rotation.
        releaseResources();
        // Called whether or not a banner was shown, since adFree and network state are not checked
        // here.
        BannerAdManager.getInstance().destroy();
        super.onDestroy();
    }
}
