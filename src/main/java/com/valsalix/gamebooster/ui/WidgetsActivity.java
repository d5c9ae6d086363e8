/*
 * Settings screen with four switches that turn floating overlay widgets for crosshair, FPS, memory
 * and temperature on and off. On Android 6.0 and later, each switch click first checks the
 * draw-over-other-apps permission. Without it, the switch is reset and a dialog is shown; with it,
 * the matching manager starts or stops its service and the choice is saved under a boolean
 * preference key. On creation, each key saved as true checks its switch and starts its service
 * again. The activity is registered with the default EventBus from onCreate to onDestroy, and
 * while registered, crosshair and FPS widget events uncheck their switches.
 */
package com.valsalix.gamebooster.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.R;
import com.tool.widget.crosshair.CrossHairService;
import com.tool.widget.fps.FpsService;
import com.tool.widget.memory.MemoryService;
import com.tool.widget.temperature.TempService;

import org.greenrobot.eventbus.ThreadMode;

import androidx.appcompat.app.AppCompatActivity;
import unnamed.CrossHairManager;
import unnamed.CrossHairWidgetEvent;
import org.greenrobot.eventbus.EventBus;
import unnamed.FpsManager;
import unnamed.FpsWidgetEvent;
import unnamed.MemoryManager;
import unnamed.OverlayPermissionDialog;
import unnamed.AppPreferences;
import unnamed.TempManager;
import org.greenrobot.eventbus.Subscribe;
import androidx.appcompat.app.ActionBar;

public class WidgetsActivity extends AppCompatActivity {
    /**
     * These switch fields are assigned in onCreate before restoreWidgetStates or any listener
     * reads them, so they stay null until onCreate has run.
     */
    public SwitchCompat crossHairSwitch;
    public SwitchCompat fpsSwitch;
    public SwitchCompat ramSwitch;
    public SwitchCompat tempSwitch;

    /**
     * Does nothing below API 23 or when overlay permission is already granted. Cancelable lets the
     * user dismiss the dialog without acting on it.
     */
    public final void showOverlayPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
            OverlayPermissionDialog dialog = new OverlayPermissionDialog();
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), dialog.getTag());
        }
    }

    /**
     * Returns the activity itself as the Context for preferences, managers and permission checks.
     */
    public final Context getContext() {
        return WidgetsActivity.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The toolbar's up arrow just finishes this activity rather than navigating to a declared
        // parent.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Register EventBus
        EventBus.getDefault().register(WidgetsActivity.this);

        // CrossHair Widget
        crossHairSwitch = findViewById(R.id.swCrossHair);
        // A switch toggles its checked state before its click listener runs, so isChecked below
        // already holds the state the user chose.
        crossHairSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without permission, the toggle is reverted and nothing is saved, so the
                    // "crosshair" preference keeps its previous value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(WidgetsActivity.this)) {
                        crossHairSwitch.setChecked(false);
                        showOverlayPermissionDialog();
                        return;
                    }

                    // The order protects the saved state. When turning on, the service is started
                    // before the key is written, so if start throws, the key is not set to true.
                    // When turning off, the key is cleared before stop, so a failing stop still
                    // leaves it false.
                    if (crossHairSwitch.isChecked()) {
                        CrossHairManager.getInstance().with(WidgetsActivity.this).start(WidgetsActivity.this, CrossHairService.class);
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("crosshair", true);
                    } else {
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("crosshair", false);
                        CrossHairManager.getInstance().with(WidgetsActivity.this).stop(WidgetsActivity.this, CrossHairService.class);
                    }
                } catch (Exception e) {
                    // Exceptions are only printed, and the switch keeps the state it was toggled
                    // to.
                    e.printStackTrace();
                }
            }
        });

        // Same permission check and start/stop order as the crosshair switch, using the "fps" key.
        fpsSwitch = findViewById(R.id.swFPS);
        fpsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(WidgetsActivity.this)) {
                        fpsSwitch.setChecked(false);
                        showOverlayPermissionDialog();
                        return;
                    }

                    if (fpsSwitch.isChecked()) {
                        FpsManager.getInstance().with(WidgetsActivity.this).start(WidgetsActivity.this, FpsService.class);
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("fps", true);
                    } else {
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("fps", false);
                        FpsManager.getInstance().with(WidgetsActivity.this).stop(WidgetsActivity.this, FpsService.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same pattern for the memory widget, using the "memory" key.
        ramSwitch = findViewById(R.id.swRAM);
        ramSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(WidgetsActivity.this)) {
                        ramSwitch.setChecked(false);
                        showOverlayPermissionDialog();
                        return;
                    }

                    if (ramSwitch.isChecked()) {
                        MemoryManager.getInstance().with(WidgetsActivity.this).start(WidgetsActivity.this, MemoryService.class);
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("memory", true);
                    } else {
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("memory", false);
                        MemoryManager.getInstance().with(WidgetsActivity.this).stop(WidgetsActivity.this, MemoryService.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same pattern for the temperature widget, using the "temperature" key.
        tempSwitch = findViewById(R.id.swTemp);
        tempSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(WidgetsActivity.this)) {
                        tempSwitch.setChecked(false);
                        showOverlayPermissionDialog();
                        return;
                    }

                    if (tempSwitch.isChecked()) {
                        TempManager.getInstance().with(WidgetsActivity.this).start(WidgetsActivity.this, TempService.class);
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("temperature", true);
                    } else {
                        AppPreferences.getInstance(WidgetsActivity.this).putBoolean("temperature", false);
                        TempManager.getInstance().with(WidgetsActivity.this).stop(WidgetsActivity.this, TempService.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        restoreWidgetStates();
    }

    /**
     * Each key defaults to false, so widgets that were never enabled stay at the layout's default
     * switch state. setChecked does not fire the click listeners, so no preference is rewritten
     * here. Example: if only "fps" is true, only fpsSwitch is checked and only FpsManager starts.
     * This runs on every creation, including re-creation after a configuration change, so start is
     * called again for services that may already be running.
     */
    public final void restoreWidgetStates() {
        if (AppPreferences.getInstance(getContext()).getBoolean("crosshair", false)) {
            crossHairSwitch.setChecked(true);
            CrossHairManager.getInstance().with(getContext()).start(getContext(), CrossHairService.class);
        }

        if (AppPreferences.getInstance(getContext()).getBoolean("fps", false)) {
            fpsSwitch.setChecked(true);
            FpsManager.getInstance().with(getContext()).start(getContext(), FpsService.class);
        }

        if (AppPreferences.getInstance(getContext()).getBoolean("memory", false)) {
            ramSwitch.setChecked(true);
            MemoryManager.getInstance().with(getContext()).start(getContext(), MemoryService.class);
        }

        if (AppPreferences.getInstance(getContext()).getBoolean("temperature", false)) {
            tempSwitch.setChecked(true);
            TempManager.getInstance().with(getContext()).start(getContext(), TempService.class);
        }
    }

    /**
     * Target of the toolbar navigation listener set in onCreate.
     */
    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * Runs on the main thread, so touching the view is allowed. It only unchecks the switch and
     * does not change the "crosshair" preference or call the manager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchGameCrossHairWidgetEvent(CrossHairWidgetEvent event) {
        crossHairSwitch.setChecked(false);
    }

    /**
     * Same as the crosshair handler, for the FPS switch. No subscriber here reacts to memory or
     * temperature widget events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchGameFPSWidgetEvent(FpsWidgetEvent event) {
        fpsSwitch.setChecked(false);
    }

    @Override
    public void onDestroy() {
        // Unregistering ends the subscription started in onCreate. Without it, the bus would keep
        // a reference to the destroyed activity and later events would reach its detached
        // switches.
        EventBus.getDefault().unregister(WidgetsActivity.this);
        super.onDestroy();
    }
}
