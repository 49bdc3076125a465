/*
 * Maps each UserTrackingMode ordinal to a fixed number: 1 for None, 2 for Follow and 3 for
 * FollowWithHeading. The array length follows values().length, so any other ordinal keeps 0.
 */
package tw.melmemex.map;

class TrackingModeSwitchMap {
    static final int[] $SwitchMap$tw$perfect$map$MapFragment$UserTrackingMode = new int[MapFragment.UserTrackingMode.values().length];

    static {
        // Each assignment catches NoSuchFieldError, so a constant missing at run time leaves its
        // slot at 0 and does not stop class loading.
        try {
            $SwitchMap$tw$perfect$map$MapFragment$UserTrackingMode[MapFragment.UserTrackingMode.None.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$tw$perfect$map$MapFragment$UserTrackingMode[MapFragment.UserTrackingMode.Follow.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$tw$perfect$map$MapFragment$UserTrackingMode[MapFragment.UserTrackingMode.FollowWithHeading.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
