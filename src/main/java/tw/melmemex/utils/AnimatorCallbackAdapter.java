/*
 * Relays a ValueAnimator's cancel and end events to a TypeAnimator.AnimationCallback. It does this
 * by posting CancelRunnable or EndRunnable to the shared main-thread handler, so the callback runs
 * on the main looper after this listener returns; nothing is posted when the callback is null.
 */
package tw.melmemex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimatorCallbackAdapter extends AnimatorListenerAdapter {
    final TypeAnimator animator;
    final TypeAnimator.AnimationCallback callback;

    AnimatorCallbackAdapter(TypeAnimator animator, TypeAnimator.AnimationCallback callback) {
        this.animator = animator;
        this.callback = callback;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        if (this.callback != null) {
            TypeAnimator.mainHandler.post(new CancelRunnable(this));
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (this.callback != null) {
            TypeAnimator.mainHandler.post(new EndRunnable(this));
        }
    }
}
