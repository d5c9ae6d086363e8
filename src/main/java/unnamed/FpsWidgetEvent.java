package unnamed;

/**
 * Posted on the EventBus when the FPS widget was turned off elsewhere, so the widget screen clears
 * its FPS switch.
 */
public class FpsWidgetEvent {
}
