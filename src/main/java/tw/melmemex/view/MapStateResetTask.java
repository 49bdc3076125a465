/*
 * Runnable that, when run, sets the map view's state back to 0.
 */
package tw.melmemex.view;

class MapStateResetTask implements Runnable{
    final MapView mapView;

    MapStateResetTask(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void run() {
        mapView.setMapState(0);
    }
}
