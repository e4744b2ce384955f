package listeners;

import android.animation.ValueAnimator;

import app.web.SpinnerView;

/**
 * Kind 2 turns a SpinnerView: its sweepAngle follows the animated value, then it is redrawn.
 */
public final class IndexedUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final SpinnerView view;

    public IndexedUpdateListener(int kind, SpinnerView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        view.sweepAngle = (Float) animator.getAnimatedValue();
        view.invalidate();
    }
}
