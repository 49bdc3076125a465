package tw.melmemex.map;

import tw.melmemex.utils.TypeAnimator;

class TiltAnimCallback implements TypeAnimator.AnimationCallback<Float> {

	final MapAnimator animator;
	final float target;
	final boolean immediately;

	TiltAnimCallback(MapAnimator animator, float target, boolean immediately) {
		this.animator = animator;
		this.target = target;
		this.immediately = immediately;
	}

	@Override
	public void cancel() {
        if (animator.mapFragment.getMapView() != null) {
			// Reopen touch event
            animator.mapFragment.getMapView().setTouchEnable(true);
		}
	}

	/**
	 * Touch is turned back on at both cancel and end, so an interrupted rotation never leaves the
	 * map locked.
	 */
	@Override
	public void end() {
		if (animator.mapFragment.getMapView() != null) {
			// Reopen touch event
            animator.mapFragment.getMapView().setTouchEnable(true);
		}
	}

	@Override
	public void onUpdate(Float value, float fraction) {

        // Touch stays off for every update. The values drive rotateAround around the animator's
        // rotation center.
        if (animator.mapFragment.getMapView() != null) {
            // Disable touch event
            animator.mapFragment.getMapView().setTouchEnable(false);

            // Any fraction of 0.995 or more rounds to 100, so the last update rotates to the exact
            // target.
            if (Math.round(fraction * 100) == 100) {
                animator.mapFragment.getMapView().rotateAround(target, animator.rotationCenter, immediately);
			} else {
                animator.mapFragment.getMapView().rotateAround(value, animator.rotationCenter, immediately);
			}
		}
	}
}
