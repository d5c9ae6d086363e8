/*
 * Handles taps on the action area of the widget notifications, using the "notification_type" extra
 * to pick the widget. For "crosshair" it toggles both the stored preference and the service, and
 * for "fps", "memory" and "temperature" it only turns an enabled widget off. Any other type is
 * ignored.
 */
package com.tool.widget.crosshair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tool.widget.fps.FpsService;
import com.tool.widget.memory.MemoryService;
import com.tool.widget.temperature.TempService;

import crosshairservice.ServiceController;
import unnamed.FpsManager;
import unnamed.MemoryManager;
import unnamed.TempManager;

import unnamed.AppPreferences;

public class MyActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // The extra comes from the PendingIntent each service builds for its notification.
            String type = intent.getExtras().getString("notification_type");
            if (type.equals("crosshair")) {
                // check whether it is enabled
                boolean isEnabled = AppPreferences.getInstance(context).getBoolean("crosshair", false);
                // CrossHairService reads this preference to choose the notification's icon and
                // text. When disabling, the flag is cleared before the service stops; when
                // enabling, it is set after the service is started.
                if (isEnabled) {
                    // terminate service
                    AppPreferences.getInstance(context).putBoolean("crosshair", false);
                    ServiceController.getInstance().stop(context, CrossHairService.class);
                } else {
                    // start service
                    ServiceController.getInstance().start(context, CrossHairService.class);
                    AppPreferences.getInstance(context).putBoolean("crosshair", true);
                }
            } else if(type.equals("fps")) {
                // check whether it is enabled
                boolean isEnabled = AppPreferences.getInstance(context).getBoolean("fps", false);
                // If the fps widget is already disabled, a tap changes nothing; the memory and
                // temperature branches below follow the same rule.
                if (isEnabled) {
                    // terminate service
                    AppPreferences.getInstance(context).putBoolean("fps", false);
                    FpsManager.getInstance().stop(context, FpsService.class);
                }
            } else if(type.equals("memory")) {
                // check whether it is enabled
                boolean isEnabled = AppPreferences.getInstance(context).getBoolean("memory", false);
                if (isEnabled) {
                    // terminate service
                    AppPreferences.getInstance(context).putBoolean("memory", false);
                    MemoryManager.getInstance().stop(context, MemoryService.class);
                }
            } else if(type.equals("temperature")) {
                // check whether it is enabled
                boolean isEnabled = AppPreferences.getInstance(context).getBoolean("temperature", false);
                if (isEnabled) {
                    // terminate service
                    AppPreferences.getInstance(context).putBoolean("temperature", false);
                    TempManager.getInstance().stop(context, TempService.class);
                }
                
            }
        }
    }
}
