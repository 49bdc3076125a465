/*
 * Base for animators of a value of type T, where the subclass is its own TypeEvaluator. animateTo
 * builds a ValueAnimator that calls back into evaluate; setRange caches the start and delta before
 * the run starts. ValueUpdateListener writes each frame into value and reports it, while
 * AnimatorCallbackAdapter posts cancel and end to the main-thread handler.
 */
package tw.melmemex.utils;

import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

public abstract class TypeAnimator<T> implements TypeEvaluator<T> {

    public interface AnimationCallback<T> {
        void onUpdate(T val, float fraction);

        void cancel();

        void end();
    }

    /**
     * Shared by all instances and created by the first constructor, bound to the main looper.
     */
    public static Handler mainHandler;

    public ValueAnimator animator;
    private TimeInterpolator interpolator;

    private T value;


    public TypeAnimator(T initValue) {
        this.value = initValue;
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void setRange(T startValue, T endValue);

    public void animateTo(T endValue, long duration, AnimationCallback<T> callback) {
        // A run still going is cancelled first, so only one animator updates the value.
        cancel();
        // Cancelling a run makes Animator send onAnimationCancel and then onAnimationEnd, so the
        // old callback, if it had one, receives cancel followed by end on the main looper.
        animator = ValueAnimator.ofObject(this, value, endValue);
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        // Must run before start, because evaluate relies on the cached range.
        setRange(value, endValue);
        animator.addUpdateListener(new ValueUpdateListener(this, callback, duration));
        animator.addListener(new AnimatorCallbackAdapter(this, callback));
        animator.setDuration(duration);
        animator.start();
    }

    public T getValue() {
        return value;
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    public boolean isStarted() {
        return animator != null && animator.isStarted();
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void cancel() {
        if (animator != null && animator.isRunning())
            animator.cancel();
    }
}
