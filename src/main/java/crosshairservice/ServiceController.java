package crosshairservice;

import unnamed.WidgetServiceController;

/**
 * Toggle used by the crosshair notification. Unlike CrossHairManager, stop sends
 * "com.crosshair.stop", which only hides the crosshair and keeps the service and its
 * notification, so the notification can show it again.
 */
public class ServiceController extends WidgetServiceController {
    private static final ServiceController instance = new ServiceController();

    private ServiceController() {
        super("com.crosshair", HIDE);
    }

    public static ServiceController getInstance() {
        return instance;
    }
}
