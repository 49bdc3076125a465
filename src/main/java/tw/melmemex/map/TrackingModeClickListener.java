/*
 * Cycles the user tracking mode on each tap: None goes to Follow, Follow goes to
 * FollowWithHeading, and FollowWithHeading goes back to Follow. An empty supportedTrackingModes
 * allows every mode; when the preferred next mode is not listed, the tap uses a fallback instead.
 * Each change is made through settings.setTrackingMode with the current controlTrackingMode and
 * false.
 */
package tw.melmemex.map;

import android.view.View;

class TrackingModeClickListener implements View.OnClickListener {
    final UiSettings settings;

    TrackingModeClickListener(UiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        switch (this.settings.mapFragment.getUserTrackingMode()) {
            // If Follow is not supported, the fallback is FollowWithHeading, and it is set even
            // when it is not listed either.
            case None: {
                if (this.settings.supportedTrackingModes.size() == 0 || this.settings.supportedTrackingModes.contains(MapFragment.UserTrackingMode.Follow)) {
                    settings.setTrackingMode(MapFragment.UserTrackingMode.Follow, settings.controlTrackingMode, false);
                    return;
                }
                settings.setTrackingMode(MapFragment.UserTrackingMode.FollowWithHeading, settings.controlTrackingMode, false);
                return;
            }
            case Follow: {
                if (this.settings.supportedTrackingModes.size() == 0 || this.settings.supportedTrackingModes.contains(MapFragment.UserTrackingMode.FollowWithHeading)) {
                    settings.setTrackingMode(MapFragment.UserTrackingMode.FollowWithHeading, settings.controlTrackingMode, false);
                    return;
                }
                // When only None and Follow are supported, taps simply alternate between those
                // two.
                settings.setTrackingMode(MapFragment.UserTrackingMode.None, settings.controlTrackingMode, false);
                return;
            }
            case FollowWithHeading: {
                // Steps back to Follow rather than None, so with all modes allowed the taps after
                // the first alternate between Follow and FollowWithHeading.
                if (this.settings.supportedTrackingModes.size() == 0 || this.settings.supportedTrackingModes.contains(MapFragment.UserTrackingMode.Follow)) {
                    settings.setTrackingMode(MapFragment.UserTrackingMode.Follow, settings.controlTrackingMode, false);
                    return;
                }
                settings.setTrackingMode(MapFragment.UserTrackingMode.None, settings.controlTrackingMode, false);
                return;
            }
            default:
                return;
        }
    }
}
