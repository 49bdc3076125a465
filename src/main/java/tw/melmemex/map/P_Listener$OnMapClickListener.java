package tw.melmemex.map;

import androidx.annotation.NonNull;

/**
 * Touch callbacks for the map, each given the touched MapPoint.
 */
interface P_Listener$OnMapClickListener {

    void onMapClick(@NonNull MapPoint mapPoint, boolean isUserTrackPosition);

    void onMapDoubleClick(@NonNull MapPoint mapPoint, boolean isUserTrackPosition);

    void onMapLongPress(@NonNull MapPoint mapPoint, boolean isUserTrackPosition);
}
