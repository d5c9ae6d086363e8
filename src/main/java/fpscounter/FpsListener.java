package fpscounter;

/**
 * Receives the frame rate measured by FpsCounter, on the main thread.
 */
public interface FpsListener {
    void onFpsChanged(double fps);
}
