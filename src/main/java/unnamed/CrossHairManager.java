package unnamed;

/**
 * Starts the crosshair overlay (CrossHairService) and ends it for good: stop sends
 * "com.crosshair.permanent", which removes the overlay and the
 * notification together with the service.
 */
public class CrossHairManager extends WidgetServiceController {
    private static final CrossHairManager instance = new CrossHairManager();

    private CrossHairManager() {
        super("com.crosshair", PERMANENT);
    }

    public static CrossHairManager getInstance() {
        return instance;
    }
}
