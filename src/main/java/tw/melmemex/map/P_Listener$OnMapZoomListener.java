package tw.melmemex.map;

/**
 * Camera-change callbacks, each passing along the isUserTrackPosition flag.
 */
interface P_Listener$OnMapZoomListener {

    void onMapMove(boolean isUserTrackPosition);

    void onMapRotationChange(float rotation, boolean isUserTrackPosition);

    void onMapZoomChange(float zoom, boolean isUserTrackPosition);
}
