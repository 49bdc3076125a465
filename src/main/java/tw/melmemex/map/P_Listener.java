/*
 * Declares the package-private listener interfaces for map taps, camera changes, sprite taps,
 * tracking-mode changes and map setup; each nested interface stands alone, so a caller implements
 * only the ones it needs.
 */
package tw.melmemex.map;

import androidx.annotation.NonNull;

import tw.melmemex.map.model.Sprite;

/**
 * The callbacks MapFragment hands its events to.
 */
interface P_Listener {

    /**
     * All three methods take the same pair, the point and the outside flag, and differ only in the
     * gesture.
     */
    interface OnMapClickListener {

        void onMapClick(@NonNull MapPoint mapPoint, boolean outside);

        void onMapDoubleClick(@NonNull MapPoint mapPoint, boolean outside);

        void onMapLongPress(@NonNull MapPoint mapPoint, boolean outside);
    }

    interface OnMapZoomListener {

        void onMapMove(boolean isUserTrackPosition);

        void onMapRotationChange(float rotation, boolean isUserTrackPosition);

        void onMapZoomChange(float zoom, boolean isUserTrackPosition);
    }

    interface OnSpriteClickListener {

        void onSpriteClick(@NonNull Sprite sprite, @NonNull MapPoint mapPoint);

        void onSpriteLongPress(@NonNull Sprite sprite, @NonNull MapPoint mapPoint);
    }

    interface OnUserTrackingModeListener {

        void onUserTrackingModeChange(MapFragment.UserTrackingMode mode);

    }

    interface SetupMapCallBack {

        void setupMapCallBack(@NonNull Response response);
    }
}
