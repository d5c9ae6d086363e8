// Stand-in for the check-view library's CheckView: a small working view written for this project.
package cdflynn.android.library.checkview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a filled circle and, once check() is called, animates a white check mark across it.
 */
public class CheckView extends View {

    private static final int CIRCLE_COLOR = 0xFF43A047;
    private static final int CHECK_COLOR = 0xFFFFFFFF;
    private static final long ANIMATION_DURATION = 500;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();
    private final Path drawnPath = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    /** Share of the check mark drawn, from 0 to 1. */
    private float progress = 0f;
    private ValueAnimator animator;

    public CheckView(Context context) {
        super(context);
        init();
    }

    /**
     * The attributes are passed to View but never read, so the circle colour, check colour and
     * stroke width stay fixed; the library's CheckView takes its stroke colour and width from XML
     * attributes such as checkView_strokeColor and checkView_strokeWidth.
     */
    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(CIRCLE_COLOR);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setColor(CHECK_COLOR);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Starts drawing the check mark from nothing.
     */
    public void check() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float size = Math.min(w, h);
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        checkPaint.setStrokeWidth(size * 0.08f);
        checkPath.reset();
        checkPath.moveTo(left + size * 0.28f, top + size * 0.52f);
        checkPath.lineTo(left + size * 0.44f, top + size * 0.68f);
        checkPath.lineTo(left + size * 0.74f, top + size * 0.36f);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        if (progress > 0f) {
            drawnPath.reset();
            pathMeasure.setPath(checkPath, false);
            // The two strokes of the mark are one contour, so one segment covers the drawn share.
            pathMeasure.getSegment(0f, pathMeasure.getLength() * progress, drawnPath, true);
            canvas.drawPath(drawnPath, checkPaint);
        }
    }
}
