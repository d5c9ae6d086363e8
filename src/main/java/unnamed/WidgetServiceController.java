package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shared logic of the widget service controllers. Each controller sends its overlay service an
 * Intent whose action is the controller's prefix followed by ".start" or by its stop suffix.
 */
public abstract class WidgetServiceController {
    /** Stop suffix that removes the overlay and ends the service with its notification. */
    protected static final String PERMANENT = "permanent";
    /** Stop suffix that only hides the overlay and keeps the service and its notification. */
    protected static final String HIDE = "stop";

    private final String prefix;
    private final String stopSuffix;

    /**
     * @param prefix     action prefix the service listens for, e.g. "com.fps"
     * @param stopSuffix PERMANENT or HIDE, the action that stop() sends
     */
    protected WidgetServiceController(String prefix, String stopSuffix) {
        this.prefix = prefix;
        this.stopSuffix = stopSuffix;
    }

    /**
     * Kept for the calling style of the widget screen. The context is not stored: start and stop
     * take their own.
     */
    public WidgetServiceController with(Context context) {
        return this;
    }

    /** Sends "<prefix>.start", which shows the overlay and its notification. */
    public void start(Context context, Class<?> serviceClass) {
        send(context, serviceClass, prefix + ".start");
    }

    /** Sends "<prefix>.<stop suffix>". */
    public void stop(Context context, Class<?> serviceClass) {
        send(context, serviceClass, prefix + "." + stopSuffix);
    }

    private static void send(Context context, Class<?> serviceClass, String action) {
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        // From O on a service started from the background must be started as a foreground
        // service; the overlay services call startForeground for their start and stop actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
