package fpscounter;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Measures the frame rate by counting Choreographer frame callbacks on the main thread. About
 * once a second it reports frames / elapsed seconds to the listener, e.g. 59 frames in 0.99 s
 * gives 59.6.
 */
public class FpsCounter implements Choreographer.FrameCallback {
    private static final long REPORT_INTERVAL_NANOS = 1000000000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable firstFrame = this::postFirstFrame;
    // The main thread's Choreographer, taken on the main thread since each thread has its own.
    private Choreographer choreographer;
    private FpsListener listener;
    private volatile boolean running = false;
    // Frame time that opened the current interval; 0 until the first frame arrives.
    private long intervalStartNanos;
    private int frames;

    public void setListener(FpsListener listener) {
        this.listener = listener;
    }

    /**
     * Starts counting from the next main-thread frame. A second call while running does nothing.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        mainHandler.post(firstFrame);
    }

    /**
     * Ends counting. No listener call follows: the pending callbacks are removed, and one already
     * under way sees running false.
     */
    public void stop() {
        running = false;
        mainHandler.removeCallbacks(firstFrame);
        if (choreographer != null) {
            choreographer.removeFrameCallback(this);
        }
    }

    private void postFirstFrame() {
        if (running) {
            intervalStartNanos = 0;
            frames = 0;
            choreographer = Choreographer.getInstance();
            choreographer.postFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        if (intervalStartNanos == 0) {
            intervalStartNanos = frameTimeNanos;
        } else {
            frames++;
            long elapsed = frameTimeNanos - intervalStartNanos;
            if (elapsed >= REPORT_INTERVAL_NANOS) {
                double fps = frames * 1e9 / elapsed;
                frames = 0;
                intervalStartNanos = frameTimeNanos;
                if (listener != null) {
                    listener.onFpsChanged(fps);
                }
            }
        }
        // Asks for the next frame, so counting goes on while nothing on screen redraws.
        choreographer.postFrameCallback(this);
    }
}
