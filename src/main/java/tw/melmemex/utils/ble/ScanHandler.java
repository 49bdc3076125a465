/*
 * Runs the scanner's periodic tick and its error messages on the main looper. A msgScan tick
 * checks the adapter, location and timeout, starts the radio scan if needed, and averages each
 * beacon's RSSI samples gathered since the last tick. It then sorts the averages, sends them to
 * every listener and schedules the next tick. A failed check posts an error code instead, and
 * error messages stop scanning and call the matching listener method. Nothing runs unless the
 * scanner is running and has listeners.
 */
package tw.melmemex.utils.ble;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ScanHandler extends Handler {

    final BleScanner scanner;

    ScanHandler(BleScanner owner, Looper looper) {
        super(looper);
        this.scanner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Messages still queued after stopScan are dropped here, because running is false.
        if (scanner.running && scanner.listeners != null) {
            switch (msg.what) {

                case BleScanner.msgScan: {
                    synchronized (scanner.beacons) {
                        // getAdapter() posts msgDeviceNotSupport itself when LE is unsupported. Each early
                        // return below ends the tick loop, because no next tick is scheduled.
                        if (scanner.getAdapter() != null && !scanner.getAdapter().isEnabled()) {
                            scanner.handler.sendEmptyMessage(BleScanner.msgBluetoothNotEnable);
                            return;

                        } else if (!BleScanner.isGpsReady()) {
                            scanner.handler.sendEmptyMessage(BleScanner.msgGpsNotEnable);
                            return;

                        } else if (scanner.timeoutMinutes != -1 && scanner.lastSeenTime != -1 &&
                                (System.currentTimeMillis() - scanner.lastSeenTime > scanner.timeoutMinutes * 60 * 1000)) {
                            // повідомляємо що тривалий час нічого не знаходимо...
                            scanner.handler.sendEmptyMessage(BleScanner.msgSearchTimeout);
                            return;

                        } else {
                            if (!scanner.scanInProgress)
                                scanner.setScanning(true);

                            try {
                                List<ScanResult2> result = new ArrayList<>();
                                for (Map.Entry<String, BeaconData> entry : scanner.beacons.entrySet()) {
                                    BeaconData data = entry.getValue();
                                    List<Float> rssis = data.rssiValues;

                                    if (rssis.size() > 0) {
                                        float sum = 0;
                                        for (int i = 0; i < rssis.size(); i++) {
                                            sum += rssis.get(i);
                                        }

                                        @SuppressLint("DefaultLocale") DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                        // Takes the mean of the samples, rounded to two decimals
                                        // with US symbols so parsing works in any locale; samples
                                        // -60 and -65 give -62.5.
                                        float rssi = Float.parseFloat(df.format(sum / rssis.size()));
                                        result.add(new ScanResult2(data.uuid, data.major, data.minor, data.txPower, rssi));
                                        rssis.clear();

                                        // keep a weakened copy of the average as the start of the next period
                                        if (rssi - 10 > -120) {
                                            rssis.add(rssi - 10);
                                        }
                                    }

                                    // Tells handleBeacon to discard the carried value when the
                                    // next real sample arrives.
                                    data.updated = false;
                                }

                                // Strongest signal first; the same list object is passed to every
                                // listener.
                                Collections.sort(result, scanner.new RssiComparator());
                                for (BleScanner.ScanListener listener : scanner.listeners) {
                                    listener.onSearchResult(result);
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }

                            // Once more than 100 beacons are tracked, every entry is dropped at
                            // once, carried averages included.
                            if (scanner.beacons.size() > 100)
                                scanner.beacons.clear();

                            // Scheduled while still holding the lock and after all listeners have
                            // returned, so a slow listener delays the next tick.
                            scanner.handler.sendEmptyMessageDelayed(BleScanner.msgScan, (long) (BleScanner.scanIntervalSeconds * 1000));
                        }
                    }

                    break;
                }
                case BleScanner.msgSearchTimeout: {
                    // stopScan sets running to false, so any messages queued behind this one are
                    // ignored, though listeners are still notified here.
                    scanner.stopScan();

                    // повідомляємо що тривалий час нічого не знаходимо...
                    for (BleScanner.ScanListener listener : scanner.listeners)
                        listener.onSearchTimeout();

                    break;
                }
                case BleScanner.msgDeviceNotSupport: {
                    scanner.stopScan();

                    for (BleScanner.ScanListener listener : scanner.listeners)
                        listener.deviceNotSupport();

                    break;
                }
                case BleScanner.msgBluetoothNotEnable: {
                    scanner.stopScan();

                    for (BleScanner.ScanListener listener : scanner.listeners)
                        listener.bluetoothNotEnable();

                    break;
                }

                case BleScanner.msgGpsNotEnable: {
                    scanner.stopScan();

                    for (BleScanner.ScanListener listener : scanner.listeners)
                        listener.gpsNotEnable();

                    break;
                }
            }
        }
    }
}
