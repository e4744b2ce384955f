/*
 * Draws a circular loading indicator: a faint full ring plus a 100-degree orange arc whose start
 * follows sweepAngle. A ValueAnimator running 0 to 360 without end starts when the view attaches
 * to a window and is cancelled on detach. Its update listener receives this view.
 */
package app.web;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import in.obrirel.pocodaapp.MainActivity;

import listeners.IndexedUpdateListener;

/** Branded loading spinner — orange track + rotating arc. */
public final class SpinnerView extends View {

    public final float    strokeWidth;
    public final Paint    trackPaint;
    public final Paint    arcPaint;
    public final RectF    arcBounds;
    public       float    sweepAngle;
    public final ValueAnimator rotationAnimator;

    public SpinnerView(MainActivity activity) {
        super(activity);
        // This is 3dp in pixels, e.g. 6px at density 2.
        this.strokeWidth = getResources().getDisplayMetrics().density * 3f;

        Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(strokeWidth);
        track.setColor(Color.parseColor("#26F97316"));
        this.trackPaint = track;

        Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(strokeWidth);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(Color.parseColor("#F97316"));
        this.arcPaint = arc;

        this.arcBounds = new RectF();

        // One linear 0 to 360 pass every 1.1 seconds, repeating without end.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1100L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new IndexedUpdateListener(2, this));
        this.rotationAnimator = animator;
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        rotationAnimator.start();
    }

    /**
     * Cancelling on detach keeps the infinite animation from outliving the view.
     */
    @Override public final void onDetachedFromWindow() {
        rotationAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the stroke inside the view. A 48px view with a 6px
        // stroke gets bounds from 3 to 45.
        float f = strokeWidth / 2f;
        float f2 = getWidth() - f;
        float f3 = getHeight() - f;
        arcBounds.set(f, f, f2, f3);
        canvas.drawOval(arcBounds, trackPaint);
        // Subtracting 90 moves angle 0 from 3 o'clock to 12 o'clock, so sweepAngle 0 starts the
        // arc at the top.
        canvas.drawArc(arcBounds, sweepAngle - 90f, 100f, false, arcPaint);
    }
}
