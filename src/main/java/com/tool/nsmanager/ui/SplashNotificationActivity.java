/*
 * Checks, before NsManagerActivity opens, that this app is an enabled notification listener. If
 * access is granted, the Allow button makes sure the "enabled" preference is true and opens
 * NsManagerActivity. Otherwise it opens the system listener settings and remembers the request,
 * and onResume checks again on return, going on once access is granted. Both checks require API 18
 * (JELLY_BEAN_MR2); below that the button does nothing.
 */
package com.tool.nsmanager.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.R;

import java.util.Set;

import androidx.core.app.NotificationManagerCompat;
import unnamed.AppPreferences;

public class SplashNotificationActivity extends AppCompatActivity {

    /**
     * Set when the settings screen is opened, so onResume checks access again only after such a
     * request.
     */
    private boolean notificationAccessRequested = false;

    private final View.OnClickListener allowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Set<String> notificationListeners = NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext());
                if (notificationListeners.contains(getApplicationContext().getPackageName())) {
                    // Both branches open NsManagerActivity and finish. Only the first writes
                    // "enabled", so saving starts on the first time access is found.
                    if (!AppPreferences.getInstance(SplashNotificationActivity.this).getBoolean("enabled", false)) {
                        AppPreferences.getInstance(SplashNotificationActivity.this).putBoolean("enabled", true);
                        startActivity(new Intent(SplashNotificationActivity.this,
                                NsManagerActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(SplashNotificationActivity.this,
                                NsManagerActivity.class));
                        finish();
                    }
                } else {
                    // Ask the user to grant notification listener access
                    getApplicationContext().startActivity(new Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Without access the user stays on this screen, and the flag makes onResume
                    // check again when they come back.
                    notificationAccessRequested = true;
                }
            }
        }
    };

    private void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_splash);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener((v) -> goBack(v));
        Button allow = findViewById(R.id.btnAllow);
        allow.setOnClickListener(allowClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (notificationAccessRequested) {
                if (NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName())) {
                    // Cleared so later resumes don't repeat the check. If access is still missing,
                    // the flag stays set and the screen stays open.
                    notificationAccessRequested = false;
                    AppPreferences.getInstance(this).putBoolean("enabled", true);
                    startActivity(new Intent(SplashNotificationActivity.this,
                            NsManagerActivity.class));
                    finish();
                }
            }
        }
    }
}
