package unnamed;

/**
 * Posted on the EventBus when the crosshair widget was turned off elsewhere, so the widget screen
 * clears its crosshair switch.
 */
public class CrossHairWidgetEvent {
}
