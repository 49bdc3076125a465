/*
 * Holds the parameters of one animation: a start and target scalar, a start and target point, and
 * a duration. Each setter stores its argument and returns the same instance, so calls can be
 * chained. reset() puts every float back to UNSET_VALUE and the duration to 0, and the constructor
 * calls it, so a new instance starts with nothing set.
 */
package tw.melmemex.map;

class AnimationParams {

    private float targetValue;

    private float startValue;

    private float targetX;
    private float targetY;
    private float startX;
    private float startY;

    private long duration;

    /**
     * NaN marks a value as unset. NaN never compares equal to anything, itself included, so an
     * unset value can only be found with Float.isNaN, not with == UNSET_VALUE.
     */
    protected final float UNSET_VALUE = Float.NaN;
    protected final int ZOOM_IN = -2;
    protected final int ZOOM_OUT = -3;

    protected AnimationParams() {
        reset();
    }

    protected float getStartY() {
        return startY;
    }

    protected float getTargetX() {
        return targetX;
    }

    protected float getTargetY() {
        return targetY;
    }

    protected float getStartValue() {
        return startValue;
    }

    protected float getTargetValue() {
        return targetValue;
    }

    protected AnimationParams setStartValue(float value) {
        this.startValue = value;
        return this;
    }

    protected AnimationParams setTargetValue(float value) {
        this.targetValue = value;
        return this;
    }

    protected AnimationParams reset() {
        this.targetValue = UNSET_VALUE;
        this.startValue = UNSET_VALUE;
        this.targetX = UNSET_VALUE;
        this.targetY = UNSET_VALUE;
        this.startX = UNSET_VALUE;
        this.startY = UNSET_VALUE;
        this.duration = 0;
        return this;
    }

    protected AnimationParams setStart(float startX, float startY) {
        this.startX = startX;
        this.startY = startY;
        return this;
    }

    protected AnimationParams setTarget(float valueX, float valueY) {
        this.targetX = valueX;
        this.targetY = valueY;
        return this;
    }

    protected AnimationParams setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    protected float getStartX() {
        return startX;
    }

    protected long getDuration() {
        return duration;
    }
}
