/*
 * Lets the user switch notification blocking on or off and set, per installed user app, whether
 * its notifications are allowed. The switch listener writes the "enabled" preference, sends a
 * start or stop action to NSForegroundService, and shows or hides the list. onCreate restores the
 * switch from that preference and then runs LoadAppsTask. The task syncs the
 * tbl_allow_notification table off the main thread, fills the shared apps list and builds the
 * adapter, which onPostExecute attaches. On back, saveResult hands the switch state to the caller
 * as "1" or "0" under the "nsmanager" extra.
 */
package com.tool.nsmanager.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.R;
import com.tool.nsmanager.service.NSForegroundService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import adapter.AllowedAppsAdapter;
import model.AppItem;
import unnamed.AppPreferences;
import storage.NotificationDatabase;
import unnamed.AppUtils;

public class NSSettingActivity extends AppCompatActivity  {

    /**
     * Kept so that onCreate, saveResult and onDestroy can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Created anew in onPreExecute, filled by LoadAppsTask on its background thread, and read on
     * the main thread in onPostExecute.
     */
    private List<AppItem> apps;
    private RelativeLayout progressLayout;
    private ListView listView;
    private NotificationDatabase database;
    /**
     * Mirrors the switch and is what saveResult writes back and returns to the caller.
     */
    private boolean serviceEnabled;
    private AllowedAppsAdapter adapter;

    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved at once, because the service reads it when it is created.
            AppPreferences.getInstance(NSSettingActivity.this).putBoolean("enabled", isChecked);
            if (isChecked) {
                Intent startIntent = new Intent(NSSettingActivity.this, NSForegroundService.class);
                startIntent.setAction("nsapp.action.start");
                // From Android O on, the stop request goes out through startForegroundService too;
                // the action string tells the service which case it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(startIntent);
                } else {
                    startService(startIntent);
                }
                listView.setVisibility(View.VISIBLE);
                serviceEnabled = true;
            } else {
                Intent stopIntent = new Intent(NSSettingActivity.this, NSForegroundService.class);
                stopIntent.setAction("nsapp.action.stop");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(stopIntent);
                } else {
                    startService(stopIntent);
                }
                listView.setVisibility(View.GONE);
                serviceEnabled = false;
            }
        }
    };

    /**
     * Static, holding the activity only through a WeakReference, so a running task does not keep a
     * closed activity alive; each callback reads the reference again and returns early if the
     * activity is gone or finishing.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<NSSettingActivity> activityRef;

        public LoadAppsTask(NSSettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            NSSettingActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            ArrayList<String> packageNames = new ArrayList<>();
            long count = activity.database.getRowCount("tbl_allow_notification");
            // Copied into a list so each package name can be matched against the excluded set.
            List<String> notAllowedApps = new ArrayList<>(AppUtils.getExcludedPackages());
            PackageManager pm = activity.getPackageManager();
            List<PackageInfo> installed = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : installed) {
                if (isCancelled()) {
                    break;
                }
                String packageName = packageInfo.packageName;
                ApplicationInfo applicationInfo = AppUtils.getApplicationInfo(activity, packageName);
                // Packages skipped here never reach packageNames, so any stored row for them is
                // deleted in the cleanup pass below.
                if (applicationInfo == null || !AppUtils.isUserApp(applicationInfo) || TextUtils.isEmpty(packageName) || notAllowedApps.contains(packageName)) {
                    continue;
                }
                String appname = AppUtils.getAppName(activity, packageName);
                Drawable icon = AppUtils.getAppIcon(activity, packageName);

                boolean allowed = true;
                boolean exists = activity.database.exists("tbl_allow_notification", "packagename", packageName);
                if (exists) {

                    long temp = activity.database.getLong("tbl_allow_notification", "allowed", "packagename", packageName);
                    // A stored 1 means allowed and 0 means blocked, and both keep their row. Any
                    // other value shows as blocked and the package is left out of packageNames, so
                    // its row is removed below; for example temp = 2 gives allowed false and the
                    // row is deleted.
                    if (temp == 1 || temp == 0) {
                        allowed = temp == 1;
                        packageNames.add(packageName);
                    } else {
                        allowed = false;
                    }
                } else if (count != 0 && exists) {
                    allowed = false;
                } else {
                    // Apps seen for the first time are allowed by default
                    allowed = true;
                    // Writes allowed = 1 for the new package, so on a first run every listed app
                    // gets a row.
                    ContentValues value = new ContentValues();
                    value.put("packagename", packageName);
                    value.put("allowed", allowed ? 1 : 0);
                    activity.database.insert("tbl_allow_notification", value);
                    packageNames.add(packageName);
                }
                AppItem appModel = new AppItem(appname, packageName, icon, allowed);
                activity.apps.add(appModel);
            }
            // Drop stored entries of apps that are no longer listed
            Map<String, Integer> tableDataMap = activity.database.getAll("tbl_allow_notification");
            if (tableDataMap != null && tableDataMap.size() > 0) {
                for (Map.Entry<String, Integer> entry : tableDataMap.entrySet()) {
                    if (isCancelled()) {
                        break;
                    }
                    if (!packageNames.contains(entry.getKey()))
                        activity.database.delete("tbl_allow_notification", "packagename", entry.getKey());
                }
            }
            // String.compareTo is case-sensitive, so names with capitals sort first: "Zoom" comes
            // before "app" because 'Z' is 90 and 'a' is 97.
            Collections.sort(activity.apps, (lhs, rhs) -> LoadAppsTask.compareByName(lhs, rhs));
            // When no app qualifies, the adapter stays null and onPostExecute does not call
            // setAdapter.
            if (activity.apps.size() > 0) {
                activity.adapter = new AllowedAppsAdapter(activity, R.layout.activity_notification_allowed_apps_row, activity.apps, activity.database);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            NSSettingActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Only the main-thread step attaches the adapter; the progress overlay is hidden
            // whether or not any app was found.
            if (activity.apps != null && activity.apps.size() > 0)
                activity.listView.setAdapter(activity.adapter);
            activity.progressLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            NSSettingActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Runs on the main thread before doInBackground, so the list exists before the
            // background loop adds to it.
            activity.apps = new ArrayList<>();
        }

        private static int compareByName(AppItem a, AppItem b) {
            return a.getName().compareTo(b.getName());
        }
    }

    /**
     * Writes the preference, sets the result and cancels the load, so the background task stops
     * using the database once the user leaves.
     */
    private void saveResult() {
        AppPreferences.getInstance(this).putBoolean("enabled", serviceEnabled);
        Intent intent = new Intent();
        // NsManagerActivity.onActivityResult switches on this "1"/"0" string.
        intent.putExtra("nsmanager", serviceEnabled ? "1" : "0");
        // Report the switch state to the caller
        setResult(Activity.RESULT_OK, intent);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before finish() for the caller to receive it.
        saveResult();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);

        // Open the database
        NotificationDatabase.getInstance(this).open();

        database = NotificationDatabase.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener((v) -> goBack(v));
        listView = findViewById(R.id.listView);
        progressLayout = findViewById(R.id.rlProgress);
        SwitchCompat button = findViewById(R.id.swEnabled);
        // The listener is attached before setChecked, and setChecked fires it whenever it changes
        // the switch's state, so restoring a true preference here can also send the start action.
        button.setOnCheckedChangeListener(switchListener);
        if (AppPreferences.getInstance(this).getBoolean("enabled", false)) {
            button.setChecked(true);
            listView.setVisibility(View.VISIBLE);
            serviceEnabled = true;
        } else {
            button.setChecked(false);
            listView.setVisibility(View.GONE);
            serviceEnabled = false;
        }

        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadAppsTask(this);
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null)
            loadTask.cancel(true);
        NotificationDatabase.getInstance(this).close();
        super.onDestroy();
    }

}
