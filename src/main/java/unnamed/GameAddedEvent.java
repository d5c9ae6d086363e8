package unnamed;

/**
 * Posted when the chosen games may have changed, so the Home tab reloads its grid.
 */
public class GameAddedEvent {
    public final boolean added;

    public GameAddedEvent(boolean added) {
        this.added = added;
    }
}
