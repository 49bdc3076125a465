package tw.melmemex.map;

import tw.melmemex.utils.TypeAnimator;

class CoordinateAnimCallback implements TypeAnimator.AnimationCallback<float[]> {

	final MapAnimator animator;
	final boolean lockTouch;
	final float[] target;

	CoordinateAnimCallback(MapAnimator animator, boolean lockTouch,
			float[] target) {
		this.animator = animator;
		this.lockTouch = lockTouch;
		this.target = target;
	}

	/**
	 * Touch is turned back on at both cancel and end, so an interrupted animation never leaves the
	 * map locked.
	 */
	@Override
	public void cancel() {
        if (animator.mapFragment.getMapView() != null) {
			// Reopen touch event
            animator.mapFragment.getMapView().setTouchEnable(true);
		}
	}

	@Override
	public void end() {
		if (animator.mapFragment.getMapView() != null) {
			// Reopen touch event
            animator.mapFragment.getMapView().setTouchEnable(true);
		}
	}

	@Override
	public void onUpdate(float[] value, float fraction) {
        if (animator.mapFragment.getMapView() != null) {
            // Disable touch event when locked
            animator.mapFragment.getMapView().setTouchEnable(!lockTouch);

            // Any fraction of 0.995 or more rounds to 100, so the last update sets the exact
            // target.
            if (Math.round(fraction * 100) == 100) {
                animator.mapFragment.getMapView().centerOn(target);
			} else {
                animator.mapFragment.getMapView().centerOn(value);
			}
		}
	}
}
