/*
 * Handles taps on the compass. When allowed, it drops heading-follow down to plain follow. It then
 * disables the compass for one second and animates the map rotation back to 0 over 700 ms, unless
 * a rotation animation is already running.
 */
package tw.melmemex.map;

import android.view.View;

class CompassClickListener implements View.OnClickListener {
    final UiSettings settings;

    CompassClickListener(UiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        MapFragment.UserTrackingMode mode = this.settings.mapFragment.getUserTrackingMode();
        // An empty supportedTrackingModes means every mode is allowed; otherwise Follow must be
        // listed, and controlTrackingMode must also be true.
        if (MapFragment.UserTrackingMode.FollowWithHeading == mode && this.settings.controlTrackingMode &&
                (this.settings.supportedTrackingModes.size() == 0 ||
                        this.settings.supportedTrackingModes.contains(MapFragment.UserTrackingMode.Follow))) {
            this.settings.mapFragment.setUserTrackingMode(MapFragment.UserTrackingMode.Follow);
        }
        this.settings.compassView.setEnabled(false);
        // ReenableClickRunnable turns the compass back on after 1000 ms, so taps in the meantime
        // are ignored.
        this.settings.mapFragment.getUiHandler().postDelayed(new ReenableClickRunnable(this), 1000);
        // If a rotation is already animating, the tap only changes the tracking mode and disables
        // the button.
        if (!this.settings.mapFragment.getTrackingController().getRotationAnimator().isRunning()) {
            this.settings.mapFragment.getTrackingController().stopLocationAnimators();
            this.settings.mapFragment.updateCamera(CameraUpdateFactory.getInstance().rotateTo(0).duration(700).build());
        }
    }
}
