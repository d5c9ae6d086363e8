package events;

/**
 * Posted when the temperature unit is saved in Settings.
 */
public class TempUnitChangeEvent {
    public final boolean changed;

    public TempUnitChangeEvent(boolean changed) {
        this.changed = changed;
    }
}
