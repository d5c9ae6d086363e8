package com.valsalix.gamebooster.widget.rocket;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.R;

/**
 * Plays a short "boom": a filled circle grows from the centre to the view's edge while fading
 * out, over 1.5 seconds. When it finishes, the listener's onAnimationEnd is called.
 */
public class BoomView extends View {

    private static final long DURATION_MS = 1500L;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /** 0 before the boom, 1 at its end. */
    private float fraction = 0f;
    private AnimatorListener animatorListener;

    public interface AnimatorListener {
        void onAnimationEnd();
    }

    public BoomView(Context context) {
        this(context, null);
    }

    public BoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * The listener may be set after startBoom, as long as it is set before the animation ends: it
     * is read only at the end.
     */
    public void setAnimatorListener(AnimatorListener listener) {
        this.animatorListener = listener;
    }

    /**
     * Starts the boom from the beginning. A boom still running is cancelled without calling the
     * listener.
     */
    public void startBoom() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Read here rather than at start, because callers set it after startBoom.
                if (animatorListener != null) {
                    animatorListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view that leaves the screen stops its boom, so the animator does not outlive it.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fraction <= 0f || fraction >= 1f) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        circlePaint.setAlpha((int) (255 * (1f - fraction)));
        canvas.drawCircle(cx, cy, maxRadius * fraction, circlePaint);
    }
}
