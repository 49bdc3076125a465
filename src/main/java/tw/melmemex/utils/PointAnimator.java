/*
 * Animates an x,y pair held in a two-element float array, interpolating each coordinate linearly
 * over the range cached by setRange.
 */
package tw.melmemex.utils;

public class PointAnimator extends TypeAnimator<float[]> {

    private float startX;
    private float startY;
    private float deltaX;
    private float deltaY;
    /**
     * One array is reused for every frame, so a value read from getValue or getResult is
     * overwritten by the next frame and must be copied to be kept.
     */
    private float[] result = new float[2];

    public PointAnimator(float[] value) {
        super(value);
    }

    public float[] getResult() {
        return result;
    }

    @Override
    public void setRange(float[] startValue, float[] endValue) {
        this.startX = startValue[0];
        this.startY = startValue[1];
        this.deltaX = endValue[0] - startValue[0];
        this.deltaY = endValue[1] - startValue[1];
    }

    @Override
    public float[] evaluate(float fraction, float[] startValue, float[] endValue) {
        this.result[0] = this.startX + fraction * this.deltaX;
        // Example: from (0, 100) to (50, 0) at fraction 0.5 gives (25, 50).
        this.result[1] = this.startY + fraction * this.deltaY;
        return this.result;
    }
}
