/*
 * Runs a foreground service that shows a small text overlay with a live frame rate from FpsCounter
 * and keeps an ongoing notification with a close action. onStartCommand dispatches on the action:
 * start posts the notification and adds the overlay, stop re-posts the notification and removes
 * the overlay, and permanent removes the overlay and tears the service down. The overlay window
 * and the counter live and die together: showOverlay adds the window and then starts the counter,
 * and removeOverlay stops both. The close action broadcasts the "fps" type to MyActionReceiver,
 * which clears the preference and stops the service through FpsManager.
 */
package com.tool.widget.fps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.R;
import com.tool.widget.crosshair.MyActionReceiver;

import fpscounter.FpsCounter;
import fpscounter.GravityProvider;
import fpscounter.FpsListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FpsService extends Service {

    private final String tag = "FpsService";
    /**
     * Created by buildNotification when missing and deleted on O and later by
     * removeNotificationChannel.
     */
    private String channelId = "channel_id_fps";

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout fpsLayout;
    private NotificationManager notificationManager;

    /**
     * Non-null only between setupFpsCounter and removeOverlay; its listener writes into fpsText.
     */
    private FpsCounter fpsCounter;
    private DecimalFormat fpsFormat;
    private TextView fpsText;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, including one from a START_STICKY restart, or an unknown action does
        // nothing.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.fps.start":
                    startForegroundNotification();
                    showOverlay();
                    break;
                // The notification is posted again so the service stays in the foreground, while
                // the overlay and counter are removed.
                case "com.fps.stop":
                    startForegroundNotification();
                    removeOverlay();
                    break;
                case "com.fps.permanent":
                    removeOverlay();
                    stopForegroundService();
                    break;
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Repeats the permanent teardown; both helpers check their state, so running them after
        // that action does no harm.
        stopForegroundService();
        removeOverlay();
        super.onDestroy();
    }

    private void removeNotificationChannel() {
        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // On O and later, deleting the channel makes the next buildNotification recreate
                // it; below O, notification 1004 is cancelled, matching the id used with
                // startForeground. Exceptions are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // remove channel
                    notificationManager.deleteNotificationChannel(channelId);
                } else {
                    // remove notification
                    notificationManager.cancel(1004);
                }
            }
        } catch (Exception e) {
        }
    }

    private void removeOverlay() {
        try {
            // The two null checks make repeated calls no-ops, and the cleared fields let
            // showOverlay build a new window and counter.
            if (fpsLayout != null) {
                windowManager.removeView(fpsLayout);
                fpsLayout = null;
            }
            if (fpsCounter != null) {
                fpsCounter.stop();
                fpsCounter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupFpsCounter() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US fixes the decimal separator as a dot, and the quoted literal appends " fps",
        // so 59.94 is shown as "59.9 fps" and 0 as "0.0 fps".
        fpsFormat = new DecimalFormat("#0.0' fps'", symbols);

        // setup text view for fps
        fpsText = fpsLayout.findViewById(R.id.tv_fps);

        // setup listener for counter
        fpsCounter = new FpsCounter();
        fpsCounter.setListener(new FpsListener() {
            @Override
            public void onFpsChanged(double fps) {
                // Guards against updates arriving when no text view has been found.
                if (fpsText != null) {
                    fpsText.setText(fpsFormat.format(fps));
                }
            }
        });

        // start counting
        fpsCounter.start();
    }

    private Notification buildNotification() {
        // init notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel has vibration and sound turned off and is created only once; later builds
        // reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            String channelName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // build custom remote view
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_fps);
        remoteViews.setImageViewResource(R.id.ivAppIcon, R.mipmap.ic_launcher);
        remoteViews.setTextViewText(R.id.tvStatus, getString(R.string.fps_close));
        remoteViews.setTextColor(R.id.tvStatus, ContextCompat.getColor(this, R.color.lightgray_color));

        // build intent to action
        Intent fpsIntent = new Intent(this, MyActionReceiver.class);
        fpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fpsIntent.putExtra("notification_type", "fps");
        // Request code 1005 keeps this PendingIntent apart from the crosshair ones;
        // FLAG_UPDATE_CURRENT keeps the "fps" extra current.
        remoteViews.setOnClickPendingIntent(R.id.llAction, PendingIntent.getBroadcast(this, 1005, fpsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // build notification
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setCustomContentView(remoteViews)
                .setSmallIcon(R.drawable.ic_app_icon_white)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setSound(null) // to avoid sound
                .setAutoCancel(true);

        // Priority only matters below O; on O and later the channel importance applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        return builder.build();
    }

    private void showOverlay() {
        try {
            // Skips everything while an overlay exists, so a repeated start adds no second window
            // and no second counter.
            if (fpsLayout == null) {
                layoutParams = new WindowManager.LayoutParams();
                windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // No x or y is set, so the window sits at zero offset from the gravity supplied by
                // GravityProvider.
                layoutParams.gravity = new GravityProvider().gravity;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

                fpsLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.layout_fps_widget, null);

                // The window is added before the counter starts, so the first frame-rate update
                // already has a text view to write to.
                windowManager.addView(fpsLayout, layoutParams);

                // setting fps
                setupFpsCounter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startForegroundNotification() {
        try {
            Notification notification = buildNotification();
            // Reusing id 1004 on every call replaces the notification in place.
            startForeground(1004, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopForegroundService() {
        try {
            // The service leaves the foreground and its notification is removed before the channel
            // is deleted, because the platform refuses to delete a channel still used by a running
            // foreground service.
            stopForeground(true);
            removeNotificationChannel();
            // Stop the foreground service.
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
