/*
 * Moves a Location toward another on each animator frame, shifting the from point and growing its
 * tolerance, then mirrors the result onto the map view's LocationView. The from Location is
 * changed in place. cancel and end do nothing, so from stays wherever the last onUpdate call left
 * it.
 */
package tw.melmemex.map;

import android.view.View;

import tw.melmemex.map.location.Location;
import tw.melmemex.map.model.LocationView;
import tw.melmemex.utils.TypeAnimator;

class LocationAnimCallback implements TypeAnimator.AnimationCallback<float[]> {

	final MapAnimator animator;
	final Location from;
	final Location to;
	final float deflateBy;
	final float deflateDelta;
	final float startRadius;
	final float radiusDelta;

    LocationAnimCallback(MapAnimator animator, Location from, Location to, float deflateBy, float deflateDelta, float startRadius, float radiusDelta) {
        this.animator = animator;
        this.from = from;
        this.to = to;
        this.deflateBy = deflateBy;
        this.deflateDelta = deflateDelta;
        this.startRadius = startRadius;
        this.radiusDelta = radiusDelta;
    }

    @Override
	public void cancel() {

	}

	@Override
	public void end() {

	}

	@Override
	public void onUpdate(float[] value, float fraction) {

		if (from != null && to != null) {
			// checking whether Floor(From) equals Floor(To)
			if (from.getMapPoint().getFloor().equals(to.getMapPoint().getFloor())) {
				from.getMapPoint().setXY(value[0], value[1]);
				// Radius grows linearly with fraction from startRadius; e.g. startRadius 20,
				// radiusDelta 10 and fraction 0.5 give 25, which is then divided by
				// PIXEL_PER_METER.
				float delta = fraction * radiusDelta;
				float radius = startRadius + delta;
				from.setTolerance(radius / PerfectConstant.PIXEL_PER_METER);
			} else {
				// Across floors there is nothing to interpolate, so from jumps straight to the
				// target position and tolerance.
				from.getMapPoint().setXY(to.getMapPoint().getX(), to.getMapPoint().getY());
				from.setTolerance(to.getTolerance());
			}
			// In both branches from takes the target's floor id, which the visibility check below
			// compares with the shown map.
			from.getMapPoint().setFloorId(to.getMapPoint().getFloorId());
			if (animator.mapFragment.getMapView() != null) {
				LocationView locationView = animator.mapFragment.getMapView().getLocationView();
				if (locationView != null) {
					// The view is shown only when the displayed map has the target's floor id.
					if (animator.mapFragment.getMapView().getMapID().equals(to.getMapPoint().getFloorId())) {
						// Location is on the shown floor: show LocationView
						locationView.setTolerance(from.getTolerance());
						locationView.setX(from.getMapPoint().getX());
						locationView.setY(from.getMapPoint().getY());
						locationView.setVisibility(View.VISIBLE);
					} else {
						// Hide LocationView
						locationView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
