// Stand-in for the ripple-pulse library's RipplePulseLayout: a small working view written for this project.
package com.ripple.pulse;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws rings growing from its centre behind its children while the ripple
 * runs. Three rings are spread evenly over one 2 second cycle, each fading as it grows.
 */
public class RipplePulseLayout extends RelativeLayout {

    private static final int RING_COUNT = 3;
    private static final long CYCLE_MS = 2000L;
    private static final int RING_COLOR = 0xFFFF9800;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /** Position in the current cycle, from 0 to 1. */
    private float phase = 0f;

    public RipplePulseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(RING_COLOR);
    }

    /**
     * Starts the rings. Calling it while they already run changes nothing.
     */
    public void startRippleAnimation() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Stops the rings and clears them from the view.
     */
    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The endless animator would otherwise keep running after the screen has gone.
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        ringPaint.setStrokeWidth(Math.max(2f, maxRadius * 0.04f));
        for (int i = 0; i < RING_COUNT; i++) {
            float ring = (phase + (float) i / RING_COUNT) % 1f;
            ringPaint.setAlpha((int) (255 * (1f - ring)));
            canvas.drawCircle(cx, cy, maxRadius * ring, ringPaint);
        }
    }
}
