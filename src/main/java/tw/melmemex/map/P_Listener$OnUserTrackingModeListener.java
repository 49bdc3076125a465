package tw.melmemex.map;

/**
 * Receives the new MapFragment.UserTrackingMode when the mode changes.
 */
interface P_Listener$OnUserTrackingModeListener {

    void onUserTrackingModeChange(MapFragment.UserTrackingMode mode);

}
