/*
 * Receives Lollipop-and-later scan results. It parses each record as an iBeacon and passes it,
 * with its RSSI, to the owning scanner on the callback's own thread.
 */
package tw.melmemex.utils.ble;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ModernScanCallback extends ScanCallback {
    final BleScanner scanner;

    ModernScanCallback(BleScanner scanner) {
        super();
        this.scanner = scanner;
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Clearing the flag makes the next ScanHandler tick call setScanning(true) again, so a
        // failed scan is retried every interval.
        scanner.scanInProgress = false;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result.getScanRecord() != null) {
            int rssi = result.getRssi();
            IBeacon beacon = IBeacon.parse(result.getScanRecord().getBytes());
            // A record that is not an iBeacon gives null, which handleBeacon ignores.
            scanner.handleBeacon(beacon, rssi);
        }
    }
}
