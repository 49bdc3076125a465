/*
 * Keeps the map centered on a tracked location during a camera animation, but only while the shown
 * map is the location's floor.
 */
package tw.melmemex.map;

import tw.melmemex.map.location.Location;
import tw.melmemex.utils.TypeAnimator;

class LocationTrackCallback implements TypeAnimator.AnimationCallback<float[]> {

	final MapAnimator animator;
	final Location location;

	LocationTrackCallback(MapAnimator animator, Location location) {
		this.animator = animator;
		this.location = location;
	}

	@Override
	public void cancel() {

	}

	@Override
	public void end() {

	}

	@Override
	public void onUpdate(float[] value, float fraction) {
        if (animator.mapFragment.getMapView() != null) {
			if (location != null && animator.mapFragment.getMapView().getMapID().equals(location.getMapPoint().getFloorId())) {
                // While the position animator still runs, the center animation is cancelled
                // instead of moving the camera.
                if (animator.positionAnimator.isRunning()) {
                    animator.centerAnimator.cancel();
                } else {
                    animator.mapFragment.getMapView().centerOn(value);
                }
			}
		}
	}
}
