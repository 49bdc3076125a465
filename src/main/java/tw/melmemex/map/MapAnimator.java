/*
 * Drives the map's animated camera changes: centre, zoom, rotation, the location marker and follow
 * tracking. Each change has its own FloatAnimator or PointAnimator, which starts from the view's
 * current state and is handed a callback object holding this animator. Every animate method first
 * cancels the animators that would conflict, then starts only if the animator is active and the
 * map view exists. Most of them skip the animation when the start already equals the target.
 * setActive(false) cancels everything while holding the lock.
 */
package tw.melmemex.map;

import android.graphics.PointF;

import tw.melmemex.map.location.Location;
import tw.melmemex.utils.FloatAnimator;
import tw.melmemex.utils.PointAnimator;

class MapAnimator {
    /**
     * The lock guards only the active flag; the animators themselves are not accessed under it.
     */
    private final Object lock = new Object();
    private boolean active = true;

    PointAnimator positionAnimator = new PointAnimator(new float[]{0f, 0f});
    private FloatAnimator zoomAnimator = new FloatAnimator(1f);
    private FloatAnimator rotationAnimator = new FloatAnimator(0f);
    private PointAnimator locationAnimator = new PointAnimator(new float[]{0f, 0f});
    private FloatAnimator headingAnimator = new FloatAnimator(0f);
    PointAnimator centerAnimator = new PointAnimator(new float[]{0f, 0f});
    /**
     * Anchors of the latest zoom and rotation requests. Each call overwrites them, and they are
     * package-visible.
     */
    PointF zoomCenter = new PointF(), rotationCenter = new PointF();
    private PointF tempPoint = new PointF();

    MapFragment mapFragment;

    protected MapAnimator(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    protected FloatAnimator getRotationAnimator() {
        return rotationAnimator;
    }

    public boolean getActive() {
        synchronized (lock) {
            return active;
        }
    }

    /**
     * Only position, zoom and rotation count here; a running location, heading or centre animation
     * does not make this true.
     */
    protected boolean isAnimating() {
        return positionAnimator.isRunning() || zoomAnimator.isRunning() || rotationAnimator.isRunning();
    }

    /**
     * Each result array is zeroed in place and passed back with setValue. reset only sets values
     * and calls no cancel, so it does not stop running animators.
     */
    protected void reset() {
        float[] pointF = positionAnimator.getResult();
        pointF[0] = 0f;
        pointF[1] = 0f;
        positionAnimator.setValue(pointF);

        pointF = centerAnimator.getResult();
        pointF[0] = 0f;
        pointF[1] = 0f;
        centerAnimator.setValue(pointF);

        pointF = locationAnimator.getResult();
        pointF[0] = 0f;
        pointF[1] = 0f;
        locationAnimator.setValue(pointF);

        zoomAnimator.setValue(1f);
        rotationAnimator.setValue(0f);
        headingAnimator.setValue(0f);
    }
    /**
     * Deactivating cancels all six animators while holding the lock; later animate calls then see
     * getActive() false and start nothing.
     */
    protected void setActive(boolean active) {
        synchronized (lock) {
            this.active = active;
            if (!active) {
                stopAll();
            }
        }
    }

    protected void stopLocationAnimators() {
        locationAnimator.cancel();
        headingAnimator.cancel();
        centerAnimator.cancel();
    }

    protected void stopCenterAnimators() {
        positionAnimator.cancel();
        centerAnimator.cancel();
    }

    protected FloatAnimator getHeadingAnimator() {
        return headingAnimator;
    }

    protected PointAnimator getCenterAnimator() {
        return centerAnimator;
    }

    /**
     * Animates to the target zoom scale {@code toZoom} at the anchor point {@code center}.
     */
    protected void animateZoom(final float toZoom, PointF center, long duration,
                            final boolean animateUI) {

        if (mapFragment.getUserTrackingMode() == MapFragment.UserTrackingMode.FollowWithHeading) {
            headingAnimator.cancel();
            centerAnimator.cancel();
        }
        // The cancel comes before the active check, so even a request that is then ignored still
        // stops any zoom in progress.
        zoomAnimator.cancel();

        if (getActive() && mapFragment.getMapView() != null) {
            // calculate anchor if not provided
            if (center == null) {
                center = mapFragment.coorTrans_container2map((float) mapFragment.getMapView()
                        .getWidth() / 2, (float) mapFragment.getMapView().getHeight() / 2);
            }
            // store the zoom anchor
            zoomCenter.set(center.x, center.y);
            // The zoom starts from the view's real scale rather than the animator's last value, so
            // any scale change made since then is taken into account.
            zoomAnimator.setValue(mapFragment.getMapView().getMapScale());
            // Clamped to the range from 1 to the maximum zoom level: 0.5 becomes 1, and 30 with a
            // maximum of 20 becomes 20. The lower bound is applied first, so a maximum below 1
            // wins.
            float clampedScale = toZoom;
            if (clampedScale < 1f) {
                clampedScale = 1f;
            }
            if (clampedScale > mapFragment.getMaxZoomLevel()) {
                clampedScale = mapFragment.getMaxZoomLevel();
            }
            // animate zoom
            if (zoomAnimator.getValue() != clampedScale) {
                zoomAnimator.animateTo(clampedScale, duration, new ZoomAnimCallback(this, clampedScale, animateUI));
            }
        }
    }

    /**
     * Stops all animations.
     */
    protected void stopAll() {
        positionAnimator.cancel();
        zoomAnimator.cancel();
        rotationAnimator.cancel();
        locationAnimator.cancel();
        headingAnimator.cancel();
        centerAnimator.cancel();
    }

    /**
     * Animates the map centre from its current position to the map coordinates {@code toCoord}.
     *
     * @param toCoord Target map coordinates as {@code new float[]{x, y}}
     * @param duration Duration in milliseconds
     */
    protected void animateCenter(float[] toCoord, long duration, final boolean animateUI) {
        if (mapFragment.getUserTrackingMode() == MapFragment.UserTrackingMode.FollowWithHeading) {
            headingAnimator.cancel();
        }
        stopCenterAnimators();
        if (getActive() && mapFragment.getMapView() != null) {
            // The target is cloned so that later changes the caller makes to toCoord don't move
            // the target of a running animation.
            final float[] tempTarget = toCoord.clone();
            // Start point is the current view centre; toMapPoints rewrites this array
            // into map coordinates before it is used.
            float[] tempFrom = new float[]{(float)mapFragment.getMapView().getWidth()/2, (float)mapFragment.getMapView().getHeight()/2};
            mapFragment.getMapView().toMapPoints(tempFrom);
            positionAnimator.setValue(tempFrom);
            if (tempFrom[0] != tempTarget[0] || tempFrom[1] != tempTarget[1]) {
                positionAnimator.animateTo(tempTarget, duration,
                        new CoordinateAnimCallback(this, animateUI, tempTarget));
            }
        }
    }

    protected void animateRotation(float toTilt, PointF anchor, long duration,
                                   final boolean animateUI) {
        if (mapFragment.getUserTrackingMode() == MapFragment.UserTrackingMode.FollowWithHeading) {
            headingAnimator.cancel();
            centerAnimator.cancel();
        }
        rotationAnimator.cancel();

        if (getActive() && mapFragment.getMapView() != null) {
            if (anchor == null) {
                anchor = mapFragment.coorTrans_container2map((float) mapFragment.getMapView()
                        .getWidth() / 2, (float) mapFragment.getMapView().getHeight() / 2);
            }
            rotationCenter.set(anchor.x, anchor.y);

            // start from the current rotation, shifted by whole turns towards the target
            rotationAnimator.setValue(shortestAngle(mapFragment.getMapView().getMapRotation(), toTilt));

            if (rotationAnimator.getValue() != toTilt) {
                rotationAnimator.animateTo(toTilt, duration, new TiltAnimCallback(this, toTilt, animateUI));
            }
        }
    }

    protected void animateBetweenLocations(Location fromLocation, Location toLocation, long duration) {
        locationAnimator.cancel();

        // Unlike the other methods, this one does not check the map view and never skips equal
        // points; it always animates when both locations are given.
        if (getActive() && fromLocation != null && toLocation != null) {
            // Radii are in pixels (tolerance × PIXEL_PER_METER). With P standing for that
            // constant, tolerances of 5 and 10 give fromLocationRadius 5P, deflationRadiusDelta
            // 5P, deflateBy 0.05P and radiusDelta 0.05P.
            final float fromLocationRadius = fromLocation.getTolerance() * PerfectConstant.PIXEL_PER_METER;
            final float deflationRadiusDelta = (toLocation.getTolerance() * PerfectConstant.PIXEL_PER_METER) -
                    fromLocationRadius;
            final float deflateBy = fromLocationRadius / 100f;
            float radiusDelta = (toLocation.getTolerance() * PerfectConstant.PIXEL_PER_METER) /
                    100f - deflateBy;

            locationAnimator.setValue(new float[]{fromLocation.getMapPoint().getX(), fromLocation.getMapPoint().getY()});
            locationAnimator.animateTo(new float[]{toLocation.getMapPoint().getX(), toLocation.getMapPoint().getY()},
                    duration, new LocationAnimCallback(this, fromLocation, toLocation, deflateBy, radiusDelta,
                            fromLocationRadius, deflationRadiusDelta));
        }
    }

    protected void followLocation(Location location, long duration) {
        if ((mapFragment.getUserTrackingMode() == MapFragment.UserTrackingMode.Follow) ||
                (mapFragment.getUserTrackingMode() == MapFragment.UserTrackingMode.FollowWithHeading)) {
            // Centre animators are stopped even when tracking does not go on, for example while
            // the user is touching the map.
            stopCenterAnimators();
            if (getActive() && mapFragment.getMapView() != null && !mapFragment.getMapView().isInteracting() &&
                    location != null) {

                // The start is the view's current centre, converted in place into map coordinates.
                // The move uses centerAnimator, so it does not count towards isAnimating().
                float[] tempFrom = new float[]{(float)mapFragment.getMapView().getWidth()/2, (float)mapFragment.getMapView().getHeight()/2};
                mapFragment.getMapView().toMapPoints(tempFrom);
                centerAnimator.setValue(tempFrom);
                centerAnimator.animateTo(new float[]{location.getMapPoint().getX(), location.getMapPoint().getY()}, duration,
                        new LocationTrackCallback(this, location));
            }
        }
    }

    /**
     * Shifts sourceAngle by whole turns to the value closest to targetAngle. It is first brought
     * into the range 0 to 360, then moved by at most one more turn. A NaN source leaves the loop
     * at once and comes back unchanged.
     */
    private float shortestAngle(float sourceAngle, float targetAngle) {
        // normalise bearing angles to between 0 and 360
        while(sourceAngle < 0 || sourceAngle > 360) {
            if(sourceAngle < 0) {
                sourceAngle += 360;
            }
            else if(sourceAngle > 360) {
                sourceAngle -= 360;
            }
        }

        // Example: source 10 and target 350 give diff -340. |diff + 360| = 20 is smaller, so the
        // result is 370, and the animation runs from 370 to 350.
        float diff = sourceAngle - targetAngle;
        if (Math.abs(diff + 360) < Math.abs(diff)) {
            sourceAngle += 360;
        }
        else if (Math.abs(diff - 360) < Math.abs(diff)) {
            sourceAngle -= 360;
        }

        return sourceAngle;
    }


}
