/*
 * On each animation frame, stores the animated value into the TypeAnimator and reports it,
 * together with the animated fraction, to the callback if one is set.
 */
package tw.melmemex.utils;

import android.animation.ValueAnimator;

class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final TypeAnimator animator;
    final TypeAnimator.AnimationCallback callback;
    final long duration;

    ValueUpdateListener(TypeAnimator animator, TypeAnimator.AnimationCallback callback, long duration) {
        this.animator = animator;
        this.callback = callback;
        this.duration = duration;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.animator.setValue(valueAnimator.getAnimatedValue());
        // A zero duration bypasses the isStarted check, so that frame is still reported.
        if (callback != null && (this.animator.isStarted() || this.duration == 0)) {
            this.callback.onUpdate(this.animator.getValue(),
                    valueAnimator.getAnimatedFraction());
        }
    }
}
