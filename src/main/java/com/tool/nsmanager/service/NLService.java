/*
 * Collects posted notifications from allowed user apps into a local database, removes them from
 * the status bar, and asks NSForegroundService to refresh its count. When the "enabled" preference
 * is on at creation, a background sync opens the database, adds an allowed row for each user app
 * not yet listed and not excluded, and then stores any notifications still active. Each posted
 * notification passes a key check and shouldSkip, then goes to handleNotification on an io thread,
 * which calls storeNotification. The static lastNotificationKey is shared by posting, syncing and
 * storing; mDatabase stays null until the first sync assigns it, and nothing is stored before
 * then.
 */
package com.tool.nsmanager.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import unnamed.AppUtils;
import util.DisposableManager;

import unnamed.AppPreferences;
import storage.NotificationDatabase;

public class NLService extends NotificationListenerService {
    /**
     * Key of the last stored notification, or of the first one seen after a sync reset it to "". A
     * posted notification whose key equals it is cancelled rather than stored again. It is static,
     * so every instance sees the same value.
     */
    public static String lastNotificationKey;
    /**
     * Assigned only by syncNotifications; storeNotification checks it for null before touching the
     * database.
     */
    private NotificationDatabase mDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("onCreate", "true");
        // When disabled, the service stops before any sync is subscribed; handleNotification can
        // still start the sync later if the flag turns on.
        if (!AppPreferences.getInstance(this).getBoolean("enabled", false)) {
            stopSelf();
            return;
        }
        subscribeToSync();
    }

    @Override
    public void onDestroy() {
        NotificationDatabase.getInstance(this).close();
        DisposableManager.clear();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.e("onListenerConnected", "true");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // requestRebind exists from API 24 on; any exception it throws is ignored, so a failed
        // rebind leaves the listener disconnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ComponentName name = new ComponentName(this, NLService.class);
                requestRebind(name);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The notification is processed when no key is recorded or its key differs. Example:
        // lastNotificationKey "k1" and a repost with key "k1" goes to the else branch and is only
        // cancelled.
        if (TextUtils.isEmpty(lastNotificationKey) || (!TextUtils.isEmpty(lastNotificationKey) && !notificationKey(sbn).equals(lastNotificationKey))) {
            Log.e("onNotificationPosted", "true");
            if (TextUtils.isEmpty(lastNotificationKey)) {
                // Recording the key before storing means a quick repost with the same key is
                // cancelled, not stored twice.
                lastNotificationKey = notificationKey(sbn);
            }
            try {
                if (!shouldSkip(sbn)) {
                    // The work runs on an io thread; the subscription is held by
                    // DisposableManager.
                    DisposableManager.add(Observable.create(emitter -> handleNotification(sbn, emitter)).subscribeOn(Schedulers.io()).subscribe());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Already stored under this key, so it is just removed from the status bar.
            cancelStatusNotification(sbn);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    private void cancelStatusNotification(StatusBarNotification sbn) {
        try {
            // Before Lollipop only the package, tag and id overload is available; from Lollipop on
            // the key form is used, matching notificationKey.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            else
                cancelNotification(sbn.getKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String notificationKey(StatusBarNotification sbn) {
        String key;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lollipop key example: package "com.example", id 5, no tag and app name "Example"
            // give "com.example|5|null|Example", since a null tag is concatenated as "null".
            key = sbn.getPackageName() + "|"
                    + sbn.getId() + "|" + sbn.getTag() + "|"
                    + AppUtils.getAppName(this, sbn.getPackageName());
        } else
            key = sbn.getKey();
        return key;
    }

    private void handleNotification(StatusBarNotification sbn, ObservableEmitter emitter) {
        if (!emitter.isDisposed()) {
            if (sbn != null) {
                // The enabled flag is read again here because it may change after the service
                // starts. A service created while it was off syncs once it is on. The count
                // refresh runs either way.
                if (AppPreferences.getInstance(this).getBoolean("enabled", false)) {
                    // The sync started here runs asynchronously, so the storeNotification call
                    // right after still sees a null mDatabase and stores nothing; the sync's pass
                    // over active notifications picks this one up.
                    if (mDatabase == null) subscribeToSync();
                    storeNotification(sbn);
                }
            }
            // Runs even when sbn is null or the flag is off, so the count shown stays current.
            updateForegroundService(NLService.this);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void syncNotifications(ObservableEmitter emitter) {
        if (!emitter.isDisposed()) {
            NotificationDatabase.getInstance(this).open();
            mDatabase = NotificationDatabase.getInstance(this);
            // Clearing the key lets the next posted notification be processed instead of being
            // treated as a repeat.
            lastNotificationKey = "";
            // Read once before the loop, so rows inserted during the scan do not change it.
            long allowedRowCount = mDatabase.getRowCount("tbl_allow_notification");
            final List<String> excludedAppsPkgName = new ArrayList<>(AppUtils.getExcludedPackages());
            PackageManager packageManager = getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                try {
                    if (!emitter.isDisposed()) {
                        ApplicationInfo appInfo = AppUtils.getApplicationInfo(this, packageInfo.packageName);
                        // Only user apps with a non-empty package name that are not in the
                        // excluded list get a row.
                        if (appInfo != null && AppUtils.isUserApp(appInfo) && !TextUtils.isEmpty(packageInfo.packageName) && !excludedAppsPkgName.contains(packageInfo.packageName)) {
                            boolean exists = mDatabase.exists("tbl_allow_notification", "packagename", packageInfo.packageName);
                            // A package already in the table keeps its existing row, including its
                            // allowed value; only packages not yet listed are inserted with
                            // allowed = 1.
                            if (allowedRowCount != 0 && exists) {
                                continue;
                            }
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("packagename", packageInfo.packageName);
                            contentValues.put("allowed", 1);
                            mDatabase.insert("tbl_allow_notification", contentValues);
                        }
                    } else {
                        // Stops the scan as soon as emitter.isDisposed() is true. An exception for one
                        // package skips only that package.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //  check for any missed notifications and add them to db
            try {
                // A null result or an exception leaves the database as the package scan left it.
                StatusBarNotification[] currentNotifications = getActiveNotifications();
                if (currentNotifications != null) {
                    for (StatusBarNotification sbn : currentNotifications) {
                        // storeNotification skips keys already in tbl_notification, so previously
                        // stored ones are only cancelled.
                        storeNotification(sbn);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateForegroundService(this);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void subscribeToSync() {
        DisposableManager.add(Observable.create(emitter -> syncNotifications(emitter)).subscribeOn(Schedulers.io()).subscribe());
    }

    private boolean shouldSkip(StatusBarNotification sbn) {
        try {
            // Skips the app's own notifications and any that are not clearable, are ongoing, have
            // an empty package name or no Notification; an ongoing media notification, for
            // example, stays in the status bar. An exception also counts as skip.
            return getPackageName().equals(sbn.getPackageName()) || ((!sbn.isClearable() || sbn.isOngoing() || TextUtils.isEmpty(sbn.getPackageName()) || sbn.getNotification() == null));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private void storeNotification(StatusBarNotification sbn) {
        String from;
        try {
            from = sbn.getPackageName();
            if (from == null) from = "";
        } catch (Exception e) {
            from = "";
        }
        String subject;
        try {
            // A null tickerText throws here and the catch sets subject to "".
            subject = sbn.getNotification().tickerText.toString();
            if (subject == null) subject = "";
        } catch (Exception e) {
            subject  = "";
        }
        int postId;
        try {
            postId = sbn.getId();
        } catch (Exception e) {
            e.printStackTrace();
            postId = 0;
        }
        try {
            String title;
            String subTitle = subject;
            // The extras bundle with title and text is read only from KitKat on; older versions
            // use the app name as title and the ticker text as subject.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Bundle extras = sbn.getNotification().extras;
                try {
                    title = extras.getString("android.title");
                    if (title == null) title = "";
                } catch (Exception e) {
                    title = "";
                }
                try {
                    CharSequence subText = extras.getCharSequence("android.text");
                    // When "android.text" is missing, toString throws and subTitle keeps the
                    // ticker text.
                    subTitle = subText.toString();
                    if (subTitle == null) subTitle = "";
                } catch (Exception e) {
                }
                // Example: title "", text "Hi", ticker "Ann: Hi" store the app name as title and
                // "Hi" as subject.
                if (title.equals("")) {
                    title = AppUtils.getAppName(this, from);
                }
                if (!subTitle.equals("")) {
                    subject = subTitle;
                }
            } else {
                title = AppUtils.getAppName(this, from);
            }
            // mDatabase is assigned only in syncNotifications, so nothing is stored before the
            // first sync; the notification stays in the status bar, where that sync finds it. A
            // key already present in tbl_notification is not inserted twice.
            if (mDatabase != null && mDatabase.isAllowed(from)) {
                if (!mDatabase.exists("tbl_notification", "nkey", notificationKey(sbn))) {
                    try {
                        PendingIntent pendingIntent = sbn.getNotification().contentIntent;
                        if (pendingIntent != null) {
                            // The content intent is kept in NSForegroundService's static map under
                            // the notification id as a string.
                            NSForegroundService.pendingIntents.put(String.valueOf(postId), pendingIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Date postTime = new Date(sbn.getPostTime());
                    // The post time is saved as text in the default locale's date-time format.
                    String notificationTime = (DateFormat.getDateTimeInstance()).format(postTime);
                    ContentValues values = new ContentValues();
                    values.put("packagename", from);
                    values.put("title", title);
                    values.put("subtitle", subject);
                    values.put("datetime", notificationTime);
                    values.put("nkey", notificationKey(sbn));
                    values.put("postid", postId);
                    mDatabase.insert("tbl_notification", values);
                    // Recording the stored key makes a later repost with the same key take the
                    // cancel-only path in onNotificationPosted.
                    lastNotificationKey = notificationKey(sbn);
                }
                // Only a notification of an allowed app, now stored, leaves the status bar.
                cancelStatusNotification(sbn);
            }
            Log.e("storeNotification", "true");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateForegroundService(Context context) {
        // The "nsapp.action.update" action makes NSForegroundService re-read the row count and
        // redraw its notification.
        Intent startIntent = new Intent(context, NSForegroundService.class);
        startIntent.setAction("nsapp.action.update");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(startIntent);
        } else {
            // From Android O a background start needs startForegroundService; NSForegroundService
            // calls startForeground in onCreate to meet that.
            context.startForegroundService(startIntent);
        }
    }
}
