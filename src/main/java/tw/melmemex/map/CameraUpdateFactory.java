/*
 * Builds camera animations fluently: each call writes one field of a single AnimationParams and
 * returns the same factory, and build wraps that object in a CameraUpdate. getInstance creates a
 * new factory on every call, so separate chains never share params. In a chain, a later zoom call
 * overwrites an earlier one.
 */
package tw.melmemex.map;

public class CameraUpdateFactory {
    private AnimationParams params;

    private CameraUpdateFactory() {
        params = new AnimationParams();
    }

    public static CameraUpdateFactory getInstance() {
        return new CameraUpdateFactory();
    }

    /**
     * Sets the start point; pivot sets the target point.
     */
    public CameraUpdateFactory moveTo(float x, float y) {
        params.setStart(x, y);
        return this;
    }

    public CameraUpdateFactory pivot(float x, float y) {
        params.setTarget(x, y);
        return this;
    }

    /**
     * zoomTo, zoomIn and zoomOut all write the target value, so only the last of them in a chain
     * takes effect.
     */
    public CameraUpdateFactory zoomTo(float zoom) {
        params.setTargetValue(zoom);
        return this;
    }

    public CameraUpdateFactory zoomIn() {
        params.setTargetValue(params.ZOOM_IN);
        return this;
    }

    public CameraUpdateFactory zoomOut() {
        params.setTargetValue(params.ZOOM_OUT);
        return this;
    }

    /**
     * Rotation is stored as the start value, apart from the target value the zoom methods set, so
     * a single chain can carry both.
     */
    public CameraUpdateFactory rotateTo(float value) {
        params.setStartValue(value);
        return this;
    }

    public CameraUpdateFactory duration(long duration) {
        params.setDuration(duration);
        return this;
    }

    public CameraUpdate build() {
        return new CameraUpdate(params);
    }
}
