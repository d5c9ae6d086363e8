/*
 * Keeps a foreground notification showing how many rows tbl_notification holds, with a button that
 * opens NsManagerActivity. It is driven by intent actions: "start" shows the notification,
 * schedules an hourly alarm that sends "rebind", and refreshes the count; "update" only refreshes;
 * "stop" leaves the foreground, cancels the alarm and stops; "rebind" toggles NLService's
 * component and requests a rebind. refreshCount reads the count on an io thread into
 * noOfNotifications, then on the main thread rebuilds the notification under the fixed id 1001.
 * The static pendingIntents map is filled by NLService with content intents keyed by notification
 * id.
 */
package com.tool.nsmanager.service;

import androidx.core.app.NotificationCompat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.widget.RemoteViews;

import com.valsalix.gamebooster.R;
import com.tool.nsmanager.ui.NsManagerActivity;

import java.util.Calendar;
import java.util.HashMap;


import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import unnamed.AppPreferences;
import storage.NotificationDatabase;

import util.DisposableManager;

public class NSForegroundService extends Service {

    /**
     * Opened lazily by the first updateCount and reused afterwards.
     */
    private NotificationDatabase database = null;
    /**
     * Last row count read by updateCount; buildNotification shows it in the tvNumber view.
     */
    private int noOfNotifications = 0;
    public static final HashMap<String, PendingIntent> pendingIntents = new HashMap<>();

    @Override
    public void onCreate() {
        // startForeground is called before the enabled check because a service started with
        // startForegroundService must enter the foreground soon or the system stops the app.
        startForegroundNotification();
        super.onCreate();

        // enforce stop if not enabled
        if (!AppPreferences.getInstance(this).getBoolean("enabled", false)) {
            // When disabled, the hourly rebind alarm is cancelled too, so it cannot start the
            // service again.
            cancelRebind();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        NotificationDatabase.getInstance(this).close();
        DisposableManager.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an unknown action changes nothing and the
        // service stays sticky.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // -------------------------------
                case "nsapp.action.stop":
                    stopForeground(true);
                    cancelRebind();
                    stopSelf();
                    // Not sticky, so the system does not restart a service that was asked to stop.
                    return Service.START_NOT_STICKY;
                // -------------------------------
                case "nsapp.action.start":
                    startForegroundNotification();
                    scheduleRebind();
                    refreshCount();
                    break;
                // -------------------------------
                case "nsapp.action.update":
                    refreshCount();
                    break;
                // -------------------------------
                case "nsapp.action.rebind":
                    rebindListener();
                    break;
                // -------------------------------
            }
        }
        return Service.START_STICKY;
    }

    private void updateCount(ObservableEmitter<Boolean> emitter) {
        if (!emitter.isDisposed()) {
            if (database != null)
                noOfNotifications = (int) database.getRowCount("tbl_notification");
            else {
                NotificationDatabase.getInstance(this).open();
                database = NotificationDatabase.getInstance(this);
                noOfNotifications = (int) database.getRowCount("tbl_notification");
            }
        }
        // onNext carries no data; the observer in refreshCount acts only on completion.
        if (!emitter.isDisposed())
            emitter.onNext(true);
        if (!emitter.isDisposed())
            emitter.onComplete();
    }

    private Notification buildNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            assert mNotificationManager != null;
            // The channel is created once, with default importance and vibration off; later calls
            // find it and reuse it.
            if (mNotificationManager.getNotificationChannel("channel_id_1") == null) {
                CharSequence name = getString(R.string.notifications);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel("channel_id_1", name, importance);
                mChannel.enableVibration(false);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        Intent notificationIntent = new Intent(this, NsManagerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces any earlier intent with request code 0; FLAG_IMMUTABLE is
        // required for pending intents from Android S on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String CHANNEL_ID = "channel_id_1";

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.activity_notification_foreground);
        contentView.setOnClickPendingIntent(R.id.btnViewNotification, pendingIntent);
        contentView.setTextViewText(R.id.tvNumber, String.valueOf(noOfNotifications));
        contentView.setImageViewResource(R.id.ivAppIcon, R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setCustomContentView(contentView).setSmallIcon(R.drawable.ic_app_icon_white).setCategory("service").setOngoing(true).setAutoCancel(true).setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        return mBuilder.build();
    }

    public void refreshCount() {
        DisposableManager.add(Observable.<Boolean>create(emitter -> updateCount(emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            public void onComplete() {
                // Calling startForeground again with the same id 1001 replaces the shown
                // notification, so the new count appears. An error is ignored and the old count
                // stays.
                startForegroundNotification();
            }

            @Override
            public void onNext(Boolean yes) {
            }

            @Override
            public void onError(Throwable e) {
            }
        }));
    }

    private void scheduleRebind() {
        Calendar fireTime = Calendar.getInstance();
        fireTime.setTimeInMillis(System.currentTimeMillis());

        // The first alarm fires one minute from now; Calendar's lenient fields roll 10:59 over to
        // 11:00.
        fireTime.set(Calendar.MINUTE, fireTime.get(Calendar.MINUTE) + 1);

        Intent i = new Intent(this, NSForegroundService.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("nsapp.action.rebind");
        // Request code 0, the component and the action must match cancelRebind's intent so that
        // the alarm can be cancelled there.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        assert am != null;
        // The alarm repeats hourly and wakes the device, each time sending "nsapp.action.rebind"
        // to onStartCommand.
        am.setRepeating(AlarmManager.RTC_WAKEUP, fireTime.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pi);
    }

    private void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both branches post the same notification under id 1001; failures are only
                // logged.
                startForeground(1001, buildNotification());
            } else
                startForeground(1001, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelRebind() {
        Intent i = new Intent(this, NSForegroundService.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("nsapp.action.rebind");
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        assert am != null;
        // AlarmManager cancels any alarm whose PendingIntent equals this one, which is the one
        // scheduleRebind set.
        am.cancel(pi);
    }

    /**
     * Toggle the NLService component to trigger a rebind.
     */
    private void toggleListenerComponent() {
        try {
            final PackageManager pm = getPackageManager();
            // Disabling and then enabling the listener component makes the system drop and
            // re-establish its binding; DONT_KILL_APP keeps the app process running.
            pm.setComponentEnabledSetting(new ComponentName(this, NLService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, NLService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebind the notification listener: toggle the component, then request a rebind
     * or, on older Android versions, start the listener service.
     */
    private void rebindListener() {
        toggleListenerComponent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the static requestRebind is available; older versions just start
            // NLService directly.
            NotificationListenerService.requestRebind(new ComponentName(getApplicationContext(), NLService.class));
        } else {
            Intent i = new Intent(this, NLService.class);
            startService(i);
        }
    }
}
