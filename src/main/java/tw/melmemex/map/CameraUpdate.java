package tw.melmemex.map;

/**
 * Holds the factory's CameraParams by reference. Protected, so only this package and subclasses
 * can read it.
 */
public class CameraUpdate {
    private CameraParams params;

    protected CameraUpdate(CameraParams p) {
        params = p;
    }

    protected CameraParams getParams() {
        return params;
    }
}
