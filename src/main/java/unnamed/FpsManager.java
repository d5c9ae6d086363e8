package unnamed;

/**
 * Starts the frame-rate overlay (FpsService) and ends it for good: stop sends
 * "com.fps.permanent", which removes the overlay and the
 * notification together with the service.
 */
public class FpsManager extends WidgetServiceController {
    private static final FpsManager instance = new FpsManager();

    private FpsManager() {
        super("com.fps", PERMANENT);
    }

    public static FpsManager getInstance() {
        return instance;
    }
}
