package com.tool.widget.crosshair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tool.widget.fps.FpsService;
import com.tool.widget.memory.MemoryService;
import com.tool.widget.temperature.TempService;

import crosshairservice.ServiceController;
import fpsservice.FpsController;
import memoryservice.MemoryController;
import tempservice.TempController;

import settings.SettingsStore;

/**
 * Handles taps on the widget notifications. The notification_type extra picks the widget. A
 * crosshair tap switches it on or off, while fps, memory and temperature can only be turned off
 * here. Unknown types are ignored.
 */
public class MyActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String tag = intent.getExtras().getString("notification_type");
            if (tag.equals("crosshair")) {
                // check whether it is enabled
                boolean isEnabled = SettingsStore.getInstance(context).getBoolean("crosshair", false);
                // When turning off, the setting is cleared before the service is stopped. When
                // turning on, the service is started before the setting is saved.
                if (isEnabled) {
                    // terminate service
                    SettingsStore.getInstance(context).putBoolean("crosshair", false);
                    ServiceController.getInstance().stop(context, CrossHairService.class);
                } else {
                    // start service
                    ServiceController.getInstance().start(context, CrossHairService.class);
                    SettingsStore.getInstance(context).putBoolean("crosshair", true);
                }
            } else if(tag.equals("fps")) {
                // check whether it is enabled
                boolean isEnabled = SettingsStore.getInstance(context).getBoolean("fps", false);
                // There is only an off path here. A tap while the setting is already false changes
                // nothing.
                if (isEnabled) {
                    // terminate service
                    SettingsStore.getInstance(context).putBoolean("fps", false);
                    FpsController.getInstance().stop(context, FpsService.class);
                }
            } else if(tag.equals("memory")) {
                // check whether it is enabled
                boolean isEnabled = SettingsStore.getInstance(context).getBoolean("memory", false);
                if (isEnabled) {
                    // terminate service
                    SettingsStore.getInstance(context).putBoolean("memory", false);
                    MemoryController.getInstance().stop(context, MemoryService.class);
                }
            } else if(tag.equals("temperature")) {
                // check whether it is enabled
                boolean isEnabled = SettingsStore.getInstance(context).getBoolean("temperature", false);
                if (isEnabled) {
                    // terminate service
                    SettingsStore.getInstance(context).putBoolean("temperature", false);
                    TempController.getInstance().stop(context, TempService.class);
                }
                
            }
        }
    }
}
