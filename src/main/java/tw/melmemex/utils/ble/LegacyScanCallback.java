/*
 * Receives pre-Lollipop LE scan results and hands each one to a new thread running ScanRunnable.
 * Parsing and waiting on the beacons lock therefore happen off the callback thread.
 */
package tw.melmemex.utils.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

    final BleScanner scanner;

    LegacyScanCallback(BleScanner owner) {
        this.scanner = owner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A new thread is started for every advertisement; nothing pools or limits them.
        Thread processingThread = new Thread(new ScanRunnable(this, scanRecord, rssi));
        processingThread.start();
    }
}
