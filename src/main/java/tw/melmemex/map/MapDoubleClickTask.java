package tw.melmemex.map;

class MapDoubleClickTask implements Runnable {

	final MapFragment fragment;
	final MapPoint point;
	final boolean zoomExtent;

	MapDoubleClickTask(MapFragment fragment, MapPoint point, boolean zoomExtent) {
		this.fragment = fragment;
		this.point = point;
		this.zoomExtent = zoomExtent;
	}

	@Override
	public void run() {
		// The listener is read when the task runs, so if it was cleared first, nothing is called.
		if (fragment.listener != null) {
			fragment.listener.onMapDoubleClick(point, zoomExtent);
		}
	}
}
