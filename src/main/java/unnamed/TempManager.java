package unnamed;

/**
 * Starts the battery temperature overlay (TempService) and ends it for good: stop sends
 * "com.temp.permanent", which removes the overlay and the
 * notification together with the service.
 */
public class TempManager extends WidgetServiceController {
    private static final TempManager instance = new TempManager();

    private TempManager() {
        super("com.temp", PERMANENT);
    }

    public static TempManager getInstance() {
        return instance;
    }
}
