/*
 * Gives the receiver of MapFragment callbacks a base class in which only setupMapCallBack must be
 * implemented. Every other click, long-press, double-click, move, zoom, rotation, sprite and
 * tracking-mode callback has an empty body here, so a subclass overrides just the events it needs.
 * MapFragment keeps the adapter passed to setupMap and forwards map events to it after checking
 * that it is not null.
 */
package tw.melmemex.map;

import tw.melmemex.map.model.Sprite;

/**
 * Adaptor for {@link MapFragment}'s callback functions.
 */
public abstract class MapFragmentListenerAdapter implements P_Listener.SetupMapCallBack,
        P_Listener.OnMapClickListener, P_Listener.OnMapZoomListener, P_Listener.OnUserTrackingModeListener,
        P_Listener.OnSpriteClickListener {
    /**
     * Holds the simple class name "MapFragmentListenerAdapter", computed once for each instance;
     * subclasses cannot reach it because it is private.
     */
    private final String className = MapFragmentListenerAdapter.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void setupMapCallBack(Response response);

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMapClick(MapPoint point, boolean outside) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMapDoubleClick(MapPoint point, boolean outside) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMapLongPress(MapPoint point, boolean outside) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMapMove(boolean isGestureEnd) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMapRotationChange(float degree, boolean isGestureEnd) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMapZoomChange(float scale, boolean isGestureEnd) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSpriteClick(Sprite sprite, MapPoint point) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSpriteLongPress(Sprite sprite, MapPoint point) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserTrackingModeChange(MapFragment.UserTrackingMode trackingMode) {

    }
}
