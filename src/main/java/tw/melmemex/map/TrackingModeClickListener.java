package tw.melmemex.map;

import android.view.View;

/**
 * Cycles the user tracking mode on each tap, skipping modes that supportedTrackingModes leaves
 * out.
 */
class TrackingModeClickListener implements View.OnClickListener {
    final UiSettings settings;

    TrackingModeClickListener(UiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        switch (this.settings.mapFragment.getUserTrackingMode()) {
            // None goes to Follow when it is allowed. Otherwise it goes to FollowWithHeading,
            // which is not checked against the allowed set.
            case None: {
                if (this.settings.supportedTrackingModes.size() == 0 || this.settings.supportedTrackingModes.contains(MapFragment.UserTrackingMode.Follow)) {
                    UiSettings uiSettings = this.settings;
                    // The current controlTrackingMode is passed back unchanged.
                    uiSettings.setTrackingMode(MapFragment.UserTrackingMode.Follow, uiSettings.controlTrackingMode, false);
                    return;
                }
                UiSettings uiSettings = this.settings;
                uiSettings.setTrackingMode(MapFragment.UserTrackingMode.FollowWithHeading, uiSettings.controlTrackingMode, false);
                return;
            }
            case Follow: {
                // An empty set allows every mode. If heading-follow is not allowed, the tap turns
                // tracking off.
                if (this.settings.supportedTrackingModes.size() == 0 || this.settings.supportedTrackingModes.contains(MapFragment.UserTrackingMode.FollowWithHeading)) {
                    UiSettings uiSettings = this.settings;
                    uiSettings.setTrackingMode(MapFragment.UserTrackingMode.FollowWithHeading, uiSettings.controlTrackingMode, false);
                    return;
                }
                UiSettings uiSettings = this.settings;
                uiSettings.setTrackingMode(MapFragment.UserTrackingMode.None, uiSettings.controlTrackingMode, false);
                return;
            }
            // Goes back to Follow, so repeated taps alternate between Follow and
            // FollowWithHeading. None is reached only when Follow is not allowed.
            case FollowWithHeading: {
                if (this.settings.supportedTrackingModes.size() == 0 || this.settings.supportedTrackingModes.contains(MapFragment.UserTrackingMode.Follow)) {
                    UiSettings uiSettings = this.settings;
                    uiSettings.setTrackingMode(MapFragment.UserTrackingMode.Follow, uiSettings.controlTrackingMode, false);
                    return;
                }
                UiSettings uiSettings = this.settings;
                uiSettings.setTrackingMode(MapFragment.UserTrackingMode.None, uiSettings.controlTrackingMode, false);
                return;
            }
            default:
                return;
        }
    }
}
