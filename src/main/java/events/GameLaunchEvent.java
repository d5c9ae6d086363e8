package events;

/**
 * Posted when a boosted game has been launched.
 */
public class GameLaunchEvent {
    public final boolean launched;

    public GameLaunchEvent(boolean launched) {
        this.launched = launched;
    }
}
