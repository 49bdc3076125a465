/*
 * Drives a BleScanner through two scan periods with made-up iBeacon results that are fed straight
 * into its ModernScanCallback, and checks what each period reports to the listener. The listener
 * turns each result list into "minor:rssi" pairs. The assertions pin down filtering by UUID,
 * averaging of repeated sightings, strongest-first order, and the weakening of beacons that are
 * not heard again.
 */
package tw.melmemex.utils.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dorterix.reactPackage.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    @Test
    public void eachPeriodReportsTheFilteredBeaconsAveragedAndStrongestFirst() {
        // A locale that writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        Application app = new ReactHost().activity.getApplication();
        // Bluetooth LE support, an enabled adapter and an enabled GPS provider are all set, and
        // the expected reports hold none of the not-supported, bluetooth-off or gps-off entries.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<String> reports = new ArrayList<>();
        BleScanner scanner = BleScanner.create(app, 2);
        // Beacons with any other UUID, like minor 3 below, must be missing from the reports.
        scanner.addUuidFilter(IBeaconTest.UUID);
        scanner.addListener(new BleScanner.ScanListener() {
            @Override
            public void onSearchResult(List<ScanResult2> results) {
                StringBuilder report = new StringBuilder();
                for (ScanResult2 r : results) report.append(r.getMinor()).append(':').append(r.getRssi()).append(' ');
                reports.add(report.toString().trim());
            }

            @Override public void onSearchTimeout() { reports.add("timeout"); }
            @Override public void deviceNotSupport() { reports.add("not supported"); }
            @Override public void bluetoothNotEnable() { reports.add("bluetooth off"); }
            @Override public void gpsNotEnable() { reports.add("gps off"); }
        });
        ModernScanCallback callback = new ModernScanCallback(scanner);

        scanner.startScan();
        // Minor 1 is seen at -60 and -70 and is reported as their mean, (-60 + -70) / 2 = -65.0,
        // while minor 2 at -50 is stronger and comes first.
        see(callback, IBeaconTest.UUID, 1, -60);
        see(callback, IBeaconTest.UUID, 1, -70);
        see(callback, IBeaconTest.UUID, 2, -50);
        // This UUID differs only in its first four bytes, and at -40 it would be the strongest
        // beacon, yet the expected reports leave it out.
        see(callback, "00000000-DFFB-48D2-B060-D0F5A71096E0", 3, -40);
        // Advances the main looper by 2000 ms, which yields the first report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Unheard for a period, each beacon is reported 10 weaker than its last average.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        // In the second report each beacon is 10 weaker: -50 becomes -60 and -65 becomes -75, and
        // the order is unchanged. The decimal point must hold under the comma locale set above.
        assertEquals(List.of("2:-50.0 1:-65.0", "2:-60.0 1:-75.0"), reports);
        // calculateDistance(-75, -59) must equal 2.27f exactly, since the delta is 0.
        assertEquals(2.27f, scanner.calculateDistance(-75, -59), 0f);
    }

    /**
     * Builds an advertisement with major 1 and tx power -59, then wraps its parsed record in a
     * ScanResult with the given rssi and no device before handing it to the callback.
     */
    private static void see(ModernScanCallback callback, String uuid, int minor, int rssi) {
        ScanResult result = IBeaconTest.scanResult(IBeaconTest.record(uuid, 1, minor, -59));
        callback.onScanResult(0, new ScanResult(null, result.getScanRecord(), rssi, 0));
    }
}
