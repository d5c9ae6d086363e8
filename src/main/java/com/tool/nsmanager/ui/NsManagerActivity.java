/*
 * Shows the notifications saved in tbl_notification as a paged list, lets the user open or clear
 * them, and then shows a result screen with ads. When the "enabled" preference is set, onCreate
 * starts NSForegroundService and InitialLoadTask fills the notifications list from the current
 * offset. setupList then attaches the adapter and an EndlessScrollListener, whose loadMore runs
 * LoadPageTask to append more rows. Tapping a row fires its stored PendingIntent or launches the
 * app, then deletes that row. The settings menu opens NSSettingActivity with request code 12, and
 * the "1" or "0" it returns turns the list on or off.
 */
package com.tool.nsmanager.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cdflynn.android.library.checkview.CheckView;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.tool.nsmanager.service.NSForegroundService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import adapter.NotificationAdapter;
import unnamed.AdManager;
import listener.EndlessScrollListener;
import model.NotificationItem;
import model.NotificationRecord;
import unnamed.AppPreferences;
import storage.NotificationDatabase;
import unnamed.AppUtils;

public class NsManagerActivity extends AppCompatActivity {

    /**
     * Passed to the adapter in setupList. onItemClick removes items from it by list position and
     * then calls notifyDataSetChanged.
     */
    private List<NotificationItem> notifications;
    private NotificationDatabase database;
    /**
     * Start row for getPage. InitialLoadTask reads it, and LoadPageTask overwrites it with the
     * adapter's item count.
     */
    private int offset = 0;
    /**
     * True while saving is on. It gates Clean All and decides whether a "1" settings result starts
     * the first load.
     */
    private boolean listEnabled = false;
    private RelativeLayout progressLayout;
    private RelativeLayout mainLayout;
    private RelativeLayout animationLayout;
    private RelativeLayout resultLayout;
    private CheckView checkView;
    private TextView statusText;
    private TextView totalText;
    private RelativeLayout noNotificationsLayout;
    private Handler handler;
    private RelativeLayout nativeAdLayout;
    private ListView listView;
    private NotificationAdapter adapter;
    private Menu menu;
    /**
     * Row count taken by InitialLoadTask before any rows are read; it is shown on the result
     * screen.
     */
    private int totalCount;
    private boolean adsRemoved;
    private AsyncTask<Void, Void, Void> loadTask;

    /**
     * Sends the start action with plain startService on every API level.
     */
    private void startNotificationService() {
        Intent n = new Intent(NsManagerActivity.this, NSForegroundService.class);
        n.setAction("nsapp.action.start");
        startService(n);
    }

    private void stopNotificationService() {
        Intent n = new Intent(NsManagerActivity.this, NSForegroundService.class);
        n.setAction("nsapp.action.stop");
        startService(n);
    }

    /**
     * Static with a WeakReference for the same reason as LoadPageTask; each callback checks that
     * the activity is still alive.
     */
    private static class InitialLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<NsManagerActivity> activityRef;
        public InitialLoadTask(NsManagerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // Counted before any row is cleared, so later screens show how many rows were stored
            // when this load ran.
            activity.totalCount =  (int)activity.database.getRowCount("tbl_notification");
            List<NotificationRecord> tempNotifications = activity.database.getPage("tbl_notification", activity.offset);
            if (tempNotifications != null && tempNotifications.size() > 0) {
                for (NotificationRecord notification : tempNotifications) {
                    if (isCancelled()) {
                        break;
                    }
                    // Each row's app icon is looked up here on the background thread, not while
                    // the list is drawn.
                    NotificationItem model = new NotificationItem(notification.getId(), notification.getPostId(), notification.getPackageName(), notification.getPostTime(), notification.getTitle(), AppUtils.getAppIcon(activity, notification.getPackageName()), notification.getText());
                    activity.notifications.add(model);
                }
                // Both branches return null; the result goes back through activity.notifications
                // rather than the return value.
                return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // With nothing stored, the no-notifications view and check animation are shown, and
            // 3000 ms later the result screen appears with the count, the no-junk text and the ad
            // step.
            if (activity.notifications != null && activity.notifications.size() > 0) {
                activity.setupList();
            }
            else {
                activity.progressLayout.setVisibility(View.GONE);
                activity.mainLayout.setVisibility(View.GONE);
                activity.animationLayout.setVisibility(View.GONE);
                activity.noNotificationsLayout.setVisibility(View.VISIBLE);
                activity.checkView.check();
                activity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.noNotificationsLayout.setVisibility(View.GONE);
                        activity.resultLayout.setVisibility(View.VISIBLE);
                        activity.totalText.setText(String.valueOf(activity.totalCount));
                        activity.statusText.setText(R.string.no_junk_notification);
                        activity.showInterstitialOrResult();
                    }
                }, 3000);
                // With no stored rows there is nothing to tap, so the saved PendingIntents are
                // dropped.
                NSForegroundService.pendingIntents.clear();
            }
        }

        @Override
        protected void onPreExecute() {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // A fresh list before each initial load, so reruns after the settings screen don't add
            // to stale items.
            activity.notifications = new ArrayList<>();
        }
    }

    private static class LoadPageTask extends AsyncTask<Void, Void, List<NotificationItem>> {
        /**
         * The adapter's item count when the scroll listener fired.
         */
        private final int page;
        private final WeakReference<NsManagerActivity> activityRef;

        LoadPageTask(NsManagerActivity activity, int page) {
            this.page = page;
            this.activityRef =  new WeakReference<>(activity);
        }

        @Override
        protected List<NotificationItem> doInBackground(Void... voids) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            activity.loadNotifications(activity.offset);
            // With 50 items in the adapter, the next page starts at 50.
            activity.offset = page;
            // Returns the rows that onPostExecute appends to the adapter; if the activity is gone,
            // null is returned and onPostExecute returns before addAll.
            return activity.loadNotifications(activity.offset);
        }

        @Override
        protected void onPostExecute(List<NotificationItem> result) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.adapter.addAll(result);
        }
    }

    /**
     * Runs on the caller's thread, here LoadPageTask's background thread. It returns an empty
     * list, not null, when getPage gives nothing.
     */
    private List<NotificationItem> loadNotifications(int offset) {
        List<NotificationItem> model = new ArrayList<>();
        List<NotificationRecord> tempNotifications = database.getPage("tbl_notification", offset);
        if (tempNotifications != null && tempNotifications.size() > 0) {
            for (NotificationRecord notification : tempNotifications) {
                NotificationItem temp = new NotificationItem(notification.getId(), notification.getPostId(), notification.getPackageName(), notification.getPostTime(), notification.getTitle(), AppUtils.getAppIcon(this, notification.getPackageName()), notification.getText());
                model.add(temp);
            }
        }
        return model;
    }

    /**
     * Works only when the list is on and holds items. It hides the settings item, starts the
     * animation, deletes every row at once, and shows the result after 3000 ms.
     */
    private final View.OnClickListener cleanAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listEnabled) {
                if (notifications == null || notifications.size() == 0) {
                    return;
                }
                // menu is set in onCreateOptionsMenu, so this depends on the options menu having
                // been created first.
                menu.findItem(R.id.action_setting).setVisible(false);
                animationLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                // The table is emptied right away; the 3000 ms animation only covers the wait
                // before the result.
                database.deleteAll("tbl_notification");
                new Handler().postDelayed(() -> showResult(), 3000);
            }
        }

        private void showResult() {
            // Sends the start action to the service again once the table has been emptied.
            startNotificationService();
            animationLayout.setVisibility(View.GONE);
            // totalCount comes from the initial load, not from a recount after the delete.
            totalText.setText(String.valueOf(totalCount));
            resultLayout.setVisibility(View.VISIBLE);
            showInterstitialOrResult();
        }
    };

    private void initViews() {
        Button cleanAll = findViewById(R.id.btnCleanAll);
        cleanAll.setOnClickListener(cleanAllListener);
        progressLayout = findViewById(R.id.rlProgress);
        mainLayout = findViewById(R.id.rlMain);
        animationLayout = findViewById(R.id.rlAnimation);
        resultLayout = findViewById(R.id.rlResult);
        listView = findViewById(R.id.endListView);
        nativeAdLayout = findViewById(R.id.rlNativeAd);
        // Created on the main thread, so its delayed runnables touch views on that thread.
        handler = new Handler();
        statusText = findViewById(R.id.tvStatus);
        totalText = findViewById(R.id.tvTotalNotifications);
        noNotificationsLayout = findViewById(R.id.rlNoNotifications);
        checkView = findViewById(R.id.checkView);
    }

    private void goBack(View view) {
        onBackPressed();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            int notificationId = notifications.get(position).getId();
            // This key, turned into a string, is how NSForegroundService.pendingIntents finds the
            // PendingIntent that came with the notification.
            long pendingIntentId = notifications.get(position).getIntentKey();
            String pkgName = notifications.get(position).getPackageName();
            // Prefer the notification's own intent, otherwise open the app
            PendingIntent pi;
            if ((pi = NSForegroundService.pendingIntents.get(String.valueOf(pendingIntentId))) != null) {
                try {
                    pi.send();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing pi after a failed send lets the launch-intent fallback below run.
                    pi = null;
                }
            }
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
            // The app is launched only when no PendingIntent was sent; if the package has no
            // launch intent, nothing opens.
            if (launchIntent != null && pi == null) {
                startActivity(launchIntent);
            }
            // The row is deleted whether or not anything opened.
            database.delete("tbl_notification", "id", String.valueOf(notificationId));
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the item is removed from the list even when the lookup above threw.
        notifications.remove(position);
        adapter.notifyDataSetChanged();
        // The start action is sent again after every tap.
        startNotificationService();
    }

    private void showNativeAd() {
        // Runs as the interstitial's callback and shows the native ad layout 300 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nativeAdLayout.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    private void loadMore() {
        // The number of items already in the adapter becomes the start offset of the next page.
        int currentPage = adapter.getCount();
        new LoadPageTask(this, currentPage).execute();
    }

    private void setupList() {
        adapter = new NotificationAdapter(this,
                R.layout.activity_notification_row, notifications);

        listView.setAdapter(adapter);
        // Each onLoadMore starts another LoadPageTask, and that task appends to the same adapter.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                loadMore();
            }
        });
        progressLayout.setVisibility(View.GONE);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    // Shows an interstitial on the first and every third visit, otherwise the native ad
    private void showInterstitialOrResult() {
        if (!adsRemoved) {
            if (AppUtils.isNetworkAvailable(this)) {
                // The counter only advances when ads are on and the network is up. Count 1 shows
                // the interstitial, 2 the native ad, 3 the interstitial, 4 and 5 the native ad,
                // and 6 the interstitial. If no interstitial is loaded, the native layout shows at
                // once.
                int count = 1 + AppPreferences.getInstance(this).getInt("notification", 0);
                AppPreferences.getInstance(this).putInt("notification", count);
                if (count == 1 || count % 3 == 0) {
                    if (AdManager.getInstance().isInterstitialLoaded()) {
                        AdManager.getInstance().showInterstitial(this, () -> showNativeAd());
                    } else {
                        nativeAdLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    nativeAdLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code used in onOptionsItemSelected to open NSSettingActivity.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // NSSettingActivity.saveResult always sets RESULT_OK with this extra, so data is
                // read without a null check.
                String result = data.getStringExtra("nsmanager");
                switch (result) {
                    case "1": {
                        // Turned on here after starting off: the first page is loaded now.
                        if (!listEnabled) {
                            cancelLoad();
                            loadTask = new InitialLoadTask(this);
                            loadTask.execute();
                        }
                        listView.setVisibility(View.VISIBLE);
                        listEnabled = true;
                        break;
                    }
                    case "0": {
                        // Turning saving off hides the list but leaves the loaded items and the
                        // offset as they are.
                        progressLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        listEnabled = false;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // loadTask holds only the latest InitialLoadTask; LoadPageTask runs are not stored, so
        // they are not cancelled here.
        cancelLoad();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_manager);
        adsRemoved = App.adsRemoved;
        if (!adsRemoved) {
            // Ads are preloaded only when they are not removed and the network is up, so
            // showInterstitialOrResult may later find no interstitial.
            if (AppUtils.isNetworkAvailable(this)) {
                AdManager.getInstance().loadInterstitial(this, getString(R.string.admob_notification_activity_interstitial_ad_id));
                AdManager.getInstance().loadNative(this, getString(R.string.admob_notification_activity_native_ad_id));
            }
        }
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
        initViews();
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        // The same "enabled" preference is written by NSSettingActivity and
        // SplashNotificationActivity.
        if (AppPreferences.getInstance(this).getBoolean("enabled", false)) {
            startNotificationService();
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new InitialLoadTask(this);
            loadTask.execute();
            listView.setVisibility(View.VISIBLE);
            listEnabled = true;
        } else {
            stopNotificationService();
            progressLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            listEnabled = false;
            // Reset so that a later first load, after saving is switched on, starts at row 0.
            offset = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Kept so cleanAllListener can hide the action_setting item.
        menu = m;
        getMenuInflater().inflate(R.menu.menu_notification_setting, m);
        return true;
    }


    @Override
    protected void onDestroy() {
        // Balances the open in onCreate.
        NotificationDatabase.getInstance(this).close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_setting) {
            // The result comes back in onActivityResult under request code 12.
            startActivityForResult(new Intent(this,
                    NSSettingActivity.class), 12);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
