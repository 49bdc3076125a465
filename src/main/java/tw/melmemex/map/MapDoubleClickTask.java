/*
 * Runnable that forwards a double-click point and its outside flag to the fragment's listener,
 * doing nothing if none is set.
 */
package tw.melmemex.map;

class MapDoubleClickTask implements Runnable {

	final MapFragment fragment;
	final MapPoint point;
	final boolean outside;

	MapDoubleClickTask(MapFragment fragment, MapPoint point, boolean outside) {
		this.fragment = fragment;
		this.point = point;
		this.outside = outside;
	}

	@Override
	public void run() {
		if (fragment.listener != null) {
			fragment.listener.onMapDoubleClick(point, outside);
		}
	}
}
