package tw.melmemex.map;

/**
 * Holds the factory's AnimationParams by reference. Protected, so only this package and subclasses
 * can read it.
 */
public class CameraUpdate {
    private AnimationParams params;

    protected CameraUpdate(AnimationParams params) {
        this.params = params;
    }

    protected AnimationParams getParams() {
        return params;
    }
}
