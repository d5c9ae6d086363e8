/*
 * Shows a draggable floating overlay with the battery temperature, in Celsius or Fahrenheit
 * according to a stored preference, and runs as a foreground service with an ongoing notification.
 * The start, stop and permanent actions add the overlay, remove it, or remove it and stop the
 * service. Adding the overlay registers a receiver for battery-changed broadcasts; each broadcast
 * stores a whole-degree temperature and redraws the text and the progress ring. Removing the
 * overlay unregisters the receiver. For its whole life the service is also subscribed to the
 * EventBus, so a unit change redraws a visible overlay at once.
 */
package com.tool.widget.temperature;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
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

import events.TempUnitChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppPreferences;

public class TempService extends Service {

	private final String tag = TempService.class.getSimpleName();
	/**
	 * Differs from the memory service's channel id, so each service creates and deletes only its
	 * own channel.
	 */
	private String channelId = "channel_id_temp";

	private LinearLayout floatView;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	private RelativeLayout dragLayout;

	private CircleProgressbar progressBar;
	private TextView tempText, unitText;
	private boolean longPressed = false;
	private NotificationManager notificationManager;

	private void cancelNotificationChannel() {
		try {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationManager.deleteNotificationChannel(channelId);
				} else {
					// 1007 matches the id passed to startForeground below.
					notificationManager.cancel(1007);
				}
			}
		} catch (Exception e) {}
	}

	private void removeFloatView() {
		try {
			if (floatView != null) {
				windowManager.removeView(floatView);
				floatView.setOnTouchListener(null);
				floatView.setOnClickListener(null);
				floatView.setOnLongClickListener(null);
				floatView = null;
			}
			try {
				// Kept in its own try because unregisterReceiver throws IllegalArgumentException
				// when the receiver is not registered, as on a stop with no earlier start.
				unregisterReceiver(temperatureReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
				R.layout.layout_notification_temp);
		notificationView.setImageViewResource(R.id.ivAppIcon,
				R.mipmap.ic_launcher);
		notificationView.setTextViewText(R.id.tvStatus,
				getString(R.string.temperature_close));
		notificationView.setTextColor(R.id.tvStatus,
				ContextCompat.getColor(this, R.color.lightgray_color));

		Intent intentNotification = new Intent(this, MyActionReceiver.class);
		intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentNotification.putExtra("notification_type", "temperature");
		// Request code 1008 and the "temperature" extra keep this broadcast apart from the memory
		// service's.
		PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(this, 1008, intentNotification,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		notificationView.setOnClickPendingIntent(R.id.llAction, pendingNotificationIntent);

		NotificationCompat.Builder builder;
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

	private void showFloatView() {
		try {
			// The floatView null check keeps repeated start commands from adding a second window
			// or registering the receiver twice.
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
						.inflate(R.layout.layout_temp_widget, null);

				progressBar = floatView.findViewById(R.id.circularProgress);
				tempText = floatView.findViewById(R.id.tvTemp);
				unitText = floatView.findViewById(R.id.tvTempUnit);

				dragLayout = floatView.findViewById(R.id.rlFloat);

				// Measures the view's natural size before attaching it so it can be centered on
				// screen.
				floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int floatViewWidth = floatView.getMeasuredWidth();
				int floatViewHeight = floatView.getMeasuredHeight();

				DisplayMetrics dm = getResources().getDisplayMetrics();
				int screenWidth = dm.widthPixels;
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
						// Moves the window so the drag area sits under the finger, with y measured
						// below the status bar. Returning false lets the click listeners still
						// fire.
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

				// Registered last, after the views exist, because onReceive writes to them.
				registerBatteryReceiver();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private void registerBatteryReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last value at
		// once and the overlay fills without waiting for a change.
		registerReceiver(temperatureReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Paired with the unregister in onDestroy, so the subscription lasts as long as the
		// service.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		removeFloatView();
		shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes when the system recreates the sticky service. Nothing is shown then.
		if (intent == null || intent.getAction() == null) {
			return START_STICKY;
		}
		String action = intent.getAction();
		switch(action) {
		case "com.temp.start":{
			showForegroundNotification();
			showFloatView();
			break;
		}
		case "com.temp.stop":{
			// Keeps the foreground notification while removing the overlay and its receiver.
			showForegroundNotification();
			removeFloatView();
			break;
		}
		case "com.temp.permanent":{
			removeFloatView();
			shutdown();
			break;
		}
		}
		return START_STICKY;
	}

	private void showForegroundNotification() {
		try {
			Notification notification = buildNotification();
			// Id 1007 matches the pre-O cancel in cancelNotificationChannel.
			startForeground(1007, notification);
		} catch (

		Exception e) {
			e.printStackTrace();
		}
	}

	private void shutdown() {
		try {
			// Removes the notification, deletes the channel, and then ends the service.
			stopForeground(true);
			cancelNotificationChannel();
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division truncates it: 356
	 * becomes 35. Readings of 0 or less, or from an absent battery, are ignored and the last value
	 * is kept.
	 */
	private final BroadcastReceiver temperatureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			int tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			if (present) {
				int temperature = tenths / 10;
				if (tenths > 0) {
					TempService.this.temperature = temperature;
					updateTemperatureText();
				}
			}
		}
	};
	/**
	 * The last whole-degree Celsius reading, written by the receiver and read by
	 * updateTemperatureText.
	 */
	private int temperature;

	/**
	 * A preference of true, the default, means Celsius. Example: 35 °C gives 35 * 1.8 + 32 = 95.0,
	 * shown as 95 °F. The color bands and the progress value always use the Celsius figure: up to
	 * 30, 31 to 40, and above 40.
	 */
	private void updateTemperatureText() {
		if (AppPreferences.getInstance(this).getBoolean("temp_unit", true)) {
			tempText.setText(String.valueOf(temperature));
			unitText.setText(getString(R.string.celsius));
		} else {
			tempText.setText(String.valueOf((int)(temperature * 1.8 + 32)));
			unitText.setText(getString(R.string.fahrenheit));
		}
		if (temperature <= 30) {
			progressBar.setForegroundProgressColor(Color.parseColor("#12A4FB"));
		} else if (temperature <= 40) {
			progressBar.setForegroundProgressColor(Color.parseColor("#FF9800"));
		} else if (temperature > 40) {
			progressBar.setForegroundProgressColor(Color.parseColor("#FF5722"));
		}
		progressBar.setProgress(temperature);
	}

	/**
	 * Runs on the main thread because it writes views, and redraws only when the event reports a
	 * changed unit and the overlay is shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAfterTempUnitChange(TempUnitChangeEvent event) {
		if (event.changed && floatView != null) {
			updateTemperatureText();
		}
	}
}
