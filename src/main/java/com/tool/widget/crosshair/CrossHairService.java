/*
 * Runs a foreground service that shows a crosshair image as a system overlay window and keeps an
 * ongoing notification whose icon and text reflect the "crosshair" preference. onStartCommand
 * dispatches on the intent action: start posts the notification and adds the overlay, stop
 * re-posts the notification and removes only the overlay, and permanent removes the overlay and
 * then tears the service down. The fields windowManager, layoutParams and crossHairLayout are
 * shared by showOverlay, the touch listener and removeOverlay, and crossHairLayout being null
 * marks that no overlay is built. Taps in the notification go to MyActionReceiver or open
 * SettingActivity.
 */
package com.tool.widget.crosshair;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.SettingActivity;

import unnamed.AppPreferences;

public class CrossHairService extends Service {

    private final String tag = "CrossHairService";
    /**
     * buildNotification creates this channel only when it is missing, and removeNotification
     * deletes it on Android O and later, so the next build after a teardown recreates it.
     */
    private String channelId = "channel_id_cross_hair";

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set by showOverlay and reset to null by removeOverlay; showOverlay does nothing while it is
     * non-null, so repeated start actions never add a second window.
     */
    private LinearLayout crossHairLayout;
    private ImageView crossHairImage;
    private NotificationManager notificationManager;

    private boolean dragEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored, including the null intent a START_STICKY restart
        // delivers, so a restart alone never shows the overlay. Unknown actions are ignored too.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.crosshair.start":
                    startForegroundNotification();
                    showOverlay();
                    break;
                // The notification is posted again so the service stays in the foreground and its
                // content is rebuilt from the current preference, while only the overlay goes
                // away.
                case "com.crosshair.stop":
                    startForegroundNotification();
                    removeOverlay();
                    break;
                // The overlay is removed before the service leaves the foreground and stops
                // itself.
                case "com.crosshair.permanent":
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
        // Runs the same teardown as the permanent action, in the reverse order; each step is
        // guarded, so it is harmless when the overlay or notification is already gone.
        stopForegroundService();
        removeOverlay();
        super.onDestroy();
    }

    private void removeNotification() {
        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // On O and later the channel itself is deleted; below O the notification is
                // cancelled by id 1001, the same id that startForegroundNotification passes to
                // startForeground. Any exception is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(channelId);
                } else {
                    notificationManager.cancel(1001);
                }
            }
        } catch (Exception e) {
        }
    }

    private void removeOverlay() {
        try {
            if (crossHairLayout != null) {
                // The window is removed before the field is cleared; setting crossHairLayout to
                // null lets the next showOverlay inflate and add a fresh layout.
                windowManager.removeView(crossHairLayout);

                // clear listeners
                crossHairLayout.setOnTouchListener(null);
                crossHairLayout.setOnClickListener(null);
                crossHairLayout.setOnLongClickListener(null);

                crossHairLayout = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Notification buildNotification() {
        // init notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel has vibration and sound turned off and is created only once; later builds
        // reuse the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            String channelName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // build custom remote view
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_crosshair);
        remoteViews.setImageViewResource(R.id.ivAppIcon, R.mipmap.ic_launcher);

        // build intent to action
        Intent crossHairIntent = new Intent(this, MyActionReceiver.class);
        crossHairIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        crossHairIntent.putExtra("notification_type", "crosshair");
        // Request codes 1002 and 1003 are distinct, so the broadcast and activity PendingIntents
        // never replace each other; FLAG_UPDATE_CURRENT refreshes the extras of a matching
        // existing one.
        remoteViews.setOnClickPendingIntent(R.id.llAction, PendingIntent.getBroadcast(this, 1002, crossHairIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent settingIntent = new Intent(this, SettingActivity.class);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.llText, PendingIntent.getActivity(this, 1003, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // setup custom layout for notification
        boolean isEnabled = AppPreferences.getInstance(this).getBoolean("crosshair", false);
        if (isEnabled) {
            remoteViews.setImageViewResource(R.id.ivCrossHair, R.drawable.ic_crosshairs_green_48dp);
            remoteViews.setTextViewText(R.id.tvStatus, getString(R.string.crosshair_enabled));
            remoteViews.setTextViewText(R.id.tvStatusSub, getString(R.string.hide));
        } else {
            remoteViews.setImageViewResource(R.id.ivCrossHair, R.drawable.ic_crosshairs_gray_48dp);
            remoteViews.setTextViewText(R.id.tvStatus, getString(R.string.crosshair_disabled));
            remoteViews.setTextViewText(R.id.tvStatusSub, getString(R.string.show));
        }

        remoteViews.setTextColor(R.id.tvStatus, ContextCompat.getColor(this, R.color.lightgray_color));
        remoteViews.setTextColor(R.id.tvStatusSub, ContextCompat.getColor(this, R.color.lightgray_color));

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

        // Priority only affects devices below O; on O and later the channel importance decides
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        return builder.build();
    }

    private void showOverlay() {
        try {
            if (crossHairLayout == null) {
                layoutParams = new WindowManager.LayoutParams();
                windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);

                // Below O the overlay uses TYPE_PHONE; O and later require
                // TYPE_APPLICATION_OVERLAY for overlay windows.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }

                layoutParams.format = PixelFormat.RGBA_8888;
                // FLAG_NOT_FOCUSABLE keeps key input with the window underneath while touches on
                // the crosshair still reach this window.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

                crossHairLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.layout_crosshair_widget, null);
                crossHairImage = crossHairLayout.findViewById(R.id.float_id);

                // Measuring with UNSPECIFIED gives the layout's natural size before it is
                // attached, which the centering below needs.
                crossHairLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int layoutWidth = crossHairLayout.getMeasuredWidth();
                int layoutHeight = crossHairLayout.getMeasuredHeight();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int screenWidth = metrics.widthPixels;
                // 25dp is taken off the screen height; at density 3 on a 1080x2400 screen this
                // gives 2400 - 75 = 2325 pixels.
                int screenHeight = (int) (metrics.heightPixels - (25 * metrics.density));

                // Centers the window: with a 150x150 layout on that screen, x = 540 - 75 = 465 and
                // y = 1162 - 75 = 1087, using integer division.
                int x = (screenWidth / 2) - (layoutWidth / 2);
                int y = (screenHeight / 2) - (layoutHeight / 2);

                // init position
                layoutParams.x = x;
                layoutParams.y = y;

                // If the window cannot be added, the exception is caught below and only printed.
                windowManager.addView(crossHairLayout, layoutParams);

                // set touch for float view
                crossHairImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // calculate the position
                        layoutParams.x = (int) event.getRawX() - (crossHairImage.getMeasuredWidth() / 2);
                        layoutParams.y = (int) event.getRawY() - (crossHairImage.getMeasuredHeight() / 2) - getStatusBarHeight();
                        // update position
                        windowManager.updateViewLayout(crossHairLayout, layoutParams);
                        // Returning false leaves the event unconsumed, so the long-click and click
                        // listeners below still receive it.
                        return false;
                    }
                });

                crossHairImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        dragEnabled = true;
                        return false;
                    }
                });

                crossHairImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dragEnabled = false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startForegroundNotification() {
        try {
            Notification notification = buildNotification();
            // Calling this again with the same id 1001 replaces the posted notification instead of
            // adding a second one.
            startForeground(1001, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopForegroundService() {
        try {
            // The order is: leave the foreground, clear the notification, then stop the service.
            // A channel that a foreground service still uses cannot be deleted.
            stopForeground(true);
            removeNotification();
            // Stop the foreground service.
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; getIdentifier returns 0 when it is
        // not found, and then the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
