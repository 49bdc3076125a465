package tw.melmemex.utils.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * The readings of one beacon since the last scan period. updated is false until the first reading
 * of a period arrives.
 */
class BeaconData {
    final String uuid;
    final int major;
    final int minor;
    final int txPower;
    final List<Float> rssiValues = new ArrayList<>();
    boolean updated;

    BeaconData(String uuid, int major, int minor, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }
}
