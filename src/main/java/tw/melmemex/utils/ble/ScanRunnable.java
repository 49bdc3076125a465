/*
 * Parses one legacy scan record on a worker thread and passes the beacon, or null for non-iBeacon
 * data, to the owning scanner's handleBeacon.
 */
package tw.melmemex.utils.ble;

class ScanRunnable implements Runnable {
    final LegacyScanCallback owner;
    final byte[] bytes;
    final int rssi;

    ScanRunnable(LegacyScanCallback callback, byte[] bytes, int rssi) {
        this.owner = callback;
        this.bytes = bytes;
        this.rssi = rssi;
    }
    @Override
    public void run() {
        IBeacon beacon = IBeacon.parse(bytes);
        owner.scanner.handleBeacon(beacon, rssi);
    }
}
