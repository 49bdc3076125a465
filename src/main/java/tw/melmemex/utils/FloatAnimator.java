/*
 * Animates one float by linear interpolation over the range cached by setRange before each run.
 */
package tw.melmemex.utils;

public class FloatAnimator extends TypeAnimator<Float> {

    private float startValue;
    private float delta;

    public FloatAnimator(Float value) {
        super(value);
    }

    @Override
    public void setRange(Float startValue, Float endValue) {
        this.startValue = startValue;
        this.delta = endValue - startValue;
    }

    @Override
    public Float evaluate(float fraction, Float startValue, Float endValue) {
        // The arguments are ignored in favour of the cached start and delta; for 10 to 30 at
        // fraction 0.25 this gives 10 + 0.25 * 20 = 15.
        return this.startValue + fraction * delta;
    }
}
