/*
 * Shows a draggable floating overlay with the percentage of RAM in use, and runs as a foreground
 * service with an ongoing notification. An intent with action "com.memory.start" posts the
 * notification and adds the overlay. Adding the overlay starts a timer that samples memory every
 * five seconds and passes the result to the main thread, which recolors and fills a circular
 * progress bar. "com.memory.stop" keeps the notification but removes the overlay and its timer.
 * "com.memory.permanent" also drops the notification channel and stops the service. The window
 * parameters are shared by the code that first centers the overlay and the touch handler that
 * moves it.
 */
package com.tool.widget.memory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.circle.circleprogress.CircleProgressbar;
import com.valsalix.gamebooster.R;
import com.tool.widget.crosshair.MyActionReceiver;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppUtils;

public class MemoryService extends Service {

	private final String tag = MemoryService.class.getSimpleName();
	/**
	 * The same id creates the channel in buildNotification and deletes it in
	 * cancelNotificationChannel, so the two must match.
	 */
	private String channelId = "channel_id_memory";
	private LinearLayout floatView;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	private RelativeLayout dragLayout;

	private CircleProgressbar progressBar;
	private TextView ramText;
	private Timer refreshTimer;
	private Handler handler;
	/**
	 * Set by the long-click listener on the drag area and cleared by its click listener.
	 */
	private boolean longPressed = false;
	private NotificationManager notificationManager;

	/**
	 * From Android O, deleting the channel also removes its notifications. Before O, the
	 * notification is cancelled by 1006, the id passed to startForeground. Exceptions are
	 * swallowed so that shutdown still goes on to stopSelf.
	 */
	private void cancelNotificationChannel() {
		try {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationManager.deleteNotificationChannel(channelId);
				} else {
					notificationManager.cancel(1006);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Setting floatView to null is what lets a later showFloatView build a new overlay. The timer
	 * is stopped even when no overlay was shown.
	 */
	private void removeFloatView() {
		try {
			if (floatView != null) {
				windowManager.removeView(floatView);
				floatView.setOnTouchListener(null);
				floatView.setOnClickListener(null);
				floatView.setOnLongClickListener(null);
				floatView = null;
			}
			stopRamMonitor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * TimerTask runs on a background thread, so view updates are posted to a Handler created here.
	 * That Handler is bound to the calling thread's looper, which is the main thread when reached
	 * through onStartCommand. The first sample comes after 10 ms, then one every 5000 ms.
	 */
	private void startRamMonitor() {
		handler = new Handler();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Example: a total of 4000 and 1500 available give (2500 / 4000) * 100 = 62.5,
				// which the int cast truncates to 62.
				long availableRam = AppUtils.getAvailableMemory(MemoryService.this);
				long totalRam = AppUtils.getTotalMemory(MemoryService.this);
				// percentage of memory in use
				int percent = (int) (((totalRam - availableRam) / (double) totalRam) * 100);
				handler.post(() -> {
					// There are three color bands: below 55, 55 to 69, and 70 or more. A reading
					// of 62 takes the middle color.
					if (percent < 55) {
						progressBar.setForegroundProgressColor(Color.parseColor("#12A4FB"));
					} else if (percent < 70) {
						progressBar.setForegroundProgressColor(Color.parseColor("#FF9800"));
					} else if (percent >= 70) {
						progressBar.setForegroundProgressColor(Color.parseColor("#FF5722"));
					}
					progressBar.setProgress(percent);
					ramText.setText(String.valueOf(percent));
				});
			}
		}, 10, 5000);
	}

	/**
	 * The channel is created only once on O and later, with vibration and sound turned off. The
	 * custom layout has a status text and a tappable area that broadcasts to MyActionReceiver with
	 * notification_type set to "memory".
	 */
	private Notification buildNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel(channelId) == null) {
				CharSequence channelName = getString(R.string.app_name);
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.enableVibration(false);
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		// make the custom notification
		RemoteViews notificationView = new RemoteViews(getPackageName(),
				R.layout.layout_notification_memory);
		notificationView.setImageViewResource(R.id.ivAppIcon,
				R.mipmap.ic_launcher);
		notificationView.setTextViewText(R.id.tvStatus,
				getString(R.string.memory_close));
		notificationView.setTextColor(R.id.tvStatus,
				ContextCompat.getColor(this, R.color.lightgray_color));

		Intent intentNotification = new Intent(this, MyActionReceiver.class);
		intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentNotification.putExtra("notification_type", "memory");
		// Request code 1007 keeps this PendingIntent apart from the temperature service's 1008.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
		PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(this, 1007, intentNotification,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notificationView.setOnClickPendingIntent(R.id.llAction, pendingNotificationIntent);

		NotificationCompat.Builder builder;
		// From O, a notification must name its channel, so the builder takes channelId there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(this, channelId);
		} else {
			builder = new NotificationCompat.Builder(this);
		}
		builder.setCustomContentView(notificationView)
				.setSmallIcon(R.drawable.ic_app_icon_white)// set notification icon here
				.setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true)
				.setSound(null).setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		return builder.build();
	}

	/**
	 * The floatView null check keeps repeated start commands from adding a second window.
	 * TYPE_PHONE is used before O and TYPE_APPLICATION_OVERLAY from O on. FLAG_NOT_FOCUSABLE
	 * leaves key input to the window beneath. LEFT|TOP gravity makes x and y offsets from the
	 * top-left corner.
	 */
	private void showFloatView() {
		try {
			if (floatView == null) {
				layoutParams = new WindowManager.LayoutParams();
				windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				} else {
					layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				}
				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

				floatView = (LinearLayout) LayoutInflater.from(getApplication())
						.inflate(R.layout.layout_memory_widget, null);

				progressBar = floatView.findViewById(R.id.circularProgress);
				ramText = floatView.findViewById(R.id.tvRAM);

				dragLayout = floatView.findViewById(R.id.rlFloat);

				// Measuring with UNSPECIFIED specs gives the view's natural size before it is
				// attached, which the centering below needs.
				floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int floatViewWidth = floatView.getMeasuredWidth();
				int floatViewHeight = floatView.getMeasuredHeight();

				DisplayMetrics dm = getResources().getDisplayMetrics();
				int screenWidth = dm.widthPixels;
				// Example: 1080x2340 pixels at density 3 gives a height of 2340 - 75 = 2265. A
				// 300x300 view then lands at x = 540 - 150 = 390 and y = 1132 - 150 = 982.
				int screenHeight = (int) (dm.heightPixels - 25 * dm.density); // exclude
				// status
				// bar
				// height

				int x = (screenWidth / 2 - floatViewWidth / 2);
				int y = (screenHeight / 2 - floatViewHeight / 2);

				layoutParams.x = x;
				layoutParams.y = y;
				windowManager.addView(floatView, layoutParams);

				dragLayout.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Raw screen coordinates center the drag area under the finger. The status
						// bar height is subtracted because window y is measured below it.
						// Returning false lets the click and long-click listeners still get the
						// events.
						layoutParams.x = (int) event.getRawX() - dragLayout.getMeasuredWidth() / 2;
						layoutParams.y = (int) event.getRawY() - dragLayout.getMeasuredHeight() / 2
								- getStatusBarHeight();

						windowManager.updateViewLayout(floatView, layoutParams);

						if (longPressed) {
						}
						return false;
					}

				});

				dragLayout.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								longPressed = true;
								return false;
							}
						});
				dragLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								longPressed = false;
							}
						});
				// Started only after the views are found and added, so the posted updates write to
				// views that exist.
				startRamMonitor();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the system "status_bar_height" dimension by name and returns 0 when it is not
	 * found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		removeFloatView();
		shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes when the system recreates the sticky service. Nothing is shown then,
		// and START_STICKY asks for it to be recreated again if it is killed.
		if (intent == null || intent.getAction() == null) {
			return START_STICKY;
		}
		String action = intent.getAction();
		switch(action) {
		case "com.memory.start":
			showForegroundNotification();
			showFloatView();
			break;
		case "com.memory.stop":
			// Stopping keeps the service in the foreground with its notification and removes only
			// the overlay, so a later start can show it again.
			showForegroundNotification();
			removeFloatView();
			break;
		case "com.memory.permanent":
			removeFloatView();
			shutdown();
			break;
		}
		return START_STICKY;
	}

	private void showForegroundNotification() {
		try {
			Notification notification = buildNotification();
			// Id 1006 matches the pre-O cancel in cancelNotificationChannel. Failures are logged,
			// not thrown.
			startForeground(1006, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A cancelled Timer cannot be reused, so the field is cleared and startRamMonitor creates a
	 * new one.
	 */
	private void stopRamMonitor() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void shutdown() {
		try {
			// stopForeground(true) removes the notification before the channel is deleted and the
			// service stops itself.
			stopForeground(true);
			cancelNotificationChannel();
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
