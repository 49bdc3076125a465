/*
 * Runnable that re-syncs the compass view's rotation with the map through UiSettings.
 */
package tw.melmemex.map;

class MapFragmentTask implements Runnable {
	final MapFragment fragment;

	MapFragmentTask(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.uiSettings.updateCompassRotation();
	}
}
