package unnamed;

/**
 * Starts the RAM overlay (MemoryService) and ends it for good: stop sends
 * "com.memory.permanent", which removes the overlay and the
 * notification together with the service.
 */
public class MemoryManager extends WidgetServiceController {
    private static final MemoryManager instance = new MemoryManager();

    private MemoryManager() {
        super("com.memory", PERMANENT);
    }

    public static MemoryManager getInstance() {
        return instance;
    }
}
