/*
 * Runnable that copies the fragment's headingEnabled flag onto the map view's LocationView when
 * run.
 */
package tw.melmemex.map;

class LocationHeadingTask implements Runnable {

    final MapFragment fragment;

    LocationHeadingTask(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mapView.getLocationView().setEnableHeading(fragment.headingEnabled);
    }
}
