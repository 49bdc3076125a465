/*
 * Scans for iBeacon advertisements over Bluetooth LE and reports averaged signal strengths to
 * listeners on the main thread. startScan arms a repeating tick on ScanHandler. The platform
 * callbacks (LegacyScanCallback before Lollipop, ModernScanCallback after) parse each
 * advertisement and feed handleBeacon, which collects RSSI samples per uuid/major/minor key in the
 * shared beacons map under that map's lock. Each tick averages and reports those samples, while
 * error conditions are posted as message codes that stop scanning and notify listeners. Instances
 * come from create or createWithTimeout, which run init before returning.
 */
package tw.melmemex.utils.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tw.melmemex.map.PerfectMap;
import tw.melmemex.utils.PerfectUtils;

public class BleScanner {
	/**
	 * Static, so every scanner shares one interval, and the most recent create call sets it for
	 * all of them. ScanHandler uses it to space ticks.
	 */
	static float scanIntervalSeconds = 2;

	private Context context;
	private BluetoothAdapter.LeScanCallback legacyCallback;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback scanCallback;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings scanSettings;

	private final String tag = "BLE";
	/**
	 * ScanHandler switches on these codes.
	 */
	static final int msgScan = 0;
    static final int msgSearchTimeout = 1;
    static final int msgDeviceNotSupport = 2;
	static final int msgBluetoothNotEnable = 3;
	static final int msgGpsNotEnable = 4;

    /**
     * Used twice: as radio-level ScanFilters on Lollipop and later, and again in handleBeacon on
     * both scan paths.
     */
    private Set<String> uuidFilters = new HashSet<>();
	private Set<Integer> majorFilters = new HashSet<>();
	private Set<Integer> minorFilters = new HashSet<>();
	
	/**
	 * True from startScan until stopScan; ScanHandler ignores every message while it is false.
	 */
	boolean running = false;
	/**
	 * ScanHandler's tick calls setScanning(true) whenever this is false, so clearing it makes the
	 * next tick restart the radio scan.
	 */
	boolean scanInProgress = false;

	/**
	 * Keyed by "uuid_major_minor". Scan callback threads write to it and the handler reads it,
	 * both inside synchronized blocks on this map.
	 */
	final Map<String, BeaconData> beacons = new HashMap<>();

	/**
	 * Wall-clock milliseconds of the latest beacon passed to handleBeacon, set even when the
	 * filters then reject it. While it is -1, the timeout check in ScanHandler never fires.
	 */
	long lastSeenTime = -1;

	/**
	 * Minutes without any beacon before msgSearchTimeout is posted; -1 turns the timeout off.
	 */
	int timeoutMinutes = -1;

    List<ScanListener> listeners;

    /**
     * Orders the strongest signal first by treating the higher RSSI as the smaller element, so -60
     * sorts before -80.
     */
    class RssiComparator implements Comparator<ScanResult2> {
        @Override
        public int compare(ScanResult2 a, ScanResult2 b) {
            float l = a.getRssi();
            float m = b.getRssi();

            return l < m ? 1 : (l == m ? 0 : -1);
        }
    }

	/**
	 * Bound to the main looper, so listener calls run on the main thread whichever thread posts
	 * the message.
	 */
	Handler handler = new ScanHandler(this, Looper.getMainLooper());

	private BleScanner(Context context) {
		// Keeps the application context, so the scanner does not hold on to the caller's own
		// context.
		this.context = context.getApplicationContext();
	}

	public interface ScanListener {
		void onSearchResult(List<ScanResult2> bc);
		void onSearchTimeout();
		void deviceNotSupport();
		void bluetoothNotEnable();
		void gpsNotEnable();
	}

	/**
	 * True when the device or the app's target SDK is below Marshmallow; otherwise it depends on
	 * the location check. It reads its context from the PerfectMap singleton, not from this
	 * scanner.
	 */
	public static boolean isGpsReady() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| PerfectUtils.getTargetSdkVersion(PerfectMap.getInstance().getContext()) < Build.VERSION_CODES.M
				|| PerfectUtils.isGpsEnable(PerfectMap.getInstance().getContext());
    }

	/**
	 * Side effect: with no adapter or no LE support, every call posts msgDeviceNotSupport and returns null.
	 */
	public BluetoothAdapter getAdapter() {
		//getting bluetooth adapter info
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !BleScanner.isBluetoothLeSupported(this.context)) {
            handler.sendEmptyMessage(msgDeviceNotSupport);
			return null;
		}

		return mBluetoothAdapter;
	}

    public void startScan() {
        // Clears the running flag and pending ticks first, so repeated calls never stack two tick
        // loops.
        stopScan();
        running = true;
        // The first tick comes after a fixed 2000 ms whatever scanIntervalSeconds is, and that
        // tick starts the radio scan through setScanning(true).
        handler.sendEmptyMessageDelayed(msgScan, 2000);
    }

    public void stopScan() {
        running = false;
        handler.removeMessages(msgScan);

        setScanning(false);
    }

    public void clearFilters() {
        // Only the UUID set is cleared; the major and minor sets are left as they are.
        uuidFilters.clear();
    }

	private void init(Context context, float scanIntervalSeconds, int timeoutMinutes) {
		if (context == null) throw new NullPointerException("The context is null");
		BleScanner.scanIntervalSeconds = scanIntervalSeconds;
		this.timeoutMinutes = timeoutMinutes;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Runs before the callback exists. scanInProgress is still false here, so setScanMode
			// does not restart anything.
			setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			scanCallback = new ModernScanCallback(this);
		} else {
			legacyCallback = new LegacyScanCallback(this);
		}
	}

	public static BleScanner create(Context context, float scanIntervalSeconds) {
		// A timeout of -1 disables the no-beacon timeout.
		return BleScanner.createWithTimeout(context, scanIntervalSeconds, -1);
	}

    public static BleScanner createWithTimeout(Context context, float scanIntervalSeconds, int timeoutMinutes) {
        BleScanner bleScanner = new BleScanner(context);
        bleScanner.init(context, scanIntervalSeconds, timeoutMinutes);
        return bleScanner;
    }

	public static boolean isBluetoothLeSupported(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
			&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public void addUuidFilter(String uuid) {
		uuidFilters.add(uuid);
	}

    public void addListener(ScanListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        if (!listeners.contains(listener))  listeners.add(listener);
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setScanMode(int scanMode) {
		// The scanner reads new settings only when it starts a scan, so a running scan is
		// restarted through startScan, and ticks resume 2 s later.
		scanSettings = new ScanSettings.Builder()
				.setScanMode(scanMode)
		    .build();
        if (scanInProgress)
            startScan();
	}

    public float calculateDistance(float rssi, int calibratedPower) {
        // Computes 10^((|rssi| + calibratedPower) / 45), then rounds it to two decimals with US
        // symbols so parseFloat accepts the dot. For example, rssi -75 with calibratedPower -59
        // gives 10^(16/45) ≈ 2.27.
        double s = Math.pow(10, ((Math.abs(rssi) + calibratedPower) / 45.0f));
        @SuppressLint("DefaultLocale") DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return Float.parseFloat(df.format(s));
    }

    void setScanning(boolean scanning) {
			// Goes through getAdapter, so on an unsupported device even a stop posts
			// msgDeviceNotSupport.
			BluetoothAdapter adapter = this.getAdapter();
			// With the adapter missing or off, only the flag is reset and no platform stop call is
			// made.
			if (adapter == null || !adapter.isEnabled()) {
				scanInProgress = false;
				return;
			}
		if (scanning) {
			scanInProgress = true;

			// stop scanning
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				adapter.stopLeScan(legacyCallback);
			} else {
				adapter.getBluetoothLeScanner().stopScan(scanCallback);
			}

			// start scanning
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				adapter.startLeScan(legacyCallback);
	        }
			else {
				List<ScanFilter> scanFilters = new ArrayList<>();
				for (String f : uuidFilters) {
						ScanFilter scanFilter = ScanFilterFactory.fromUuid(f);
						scanFilters.add(scanFilter);
					}

					adapter.getBluetoothLeScanner().startScan(scanFilters,
							scanSettings, scanCallback);

			}
			
		} else if (!scanning) {
			scanInProgress = false;

			// stop scanning
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				adapter.stopLeScan(legacyCallback);
			} else {
				adapter.getBluetoothLeScanner().stopScan(scanCallback);
			}
		}
	}
	
	/**
	 * Called from scan threads. It stores one RSSI sample for the beacon when the beacon passes
	 * all three filter sets; an empty set admits every value.
	 */
	void handleBeacon(IBeacon beacon, float rssi) {
		if (beacon == null) return;
		synchronized (beacons) {
            lastSeenTime = System.currentTimeMillis();

            String uuid = beacon.uuid;
            int major = beacon.major;
            int minor = beacon.minor;
            int txpower = beacon.txPower;
            String key = uuid + "_" + major + "_" + minor;

            if ((uuidFilters.size() == 0 || uuidFilters.contains(uuid))
                    && (majorFilters.size() == 0 || majorFilters.contains(major))
                    && (minorFilters.size() == 0 || minorFilters.contains(minor))) {
                BeaconData data = beacons.get(key);
                if (data == null) {
                    data = new BeaconData(uuid, major, minor, txpower);
                    beacons.put(key, data);
                }

                List<Float> rssis = data.rssiValues;
                // updated is false after each ScanHandler tick. The first new sample therefore
                // removes the weakened average carried over by the tick, so a beacon heard again
                // is averaged from fresh samples only.
                if (!data.updated) {
                    data.updated = true;
                    rssis.clear();
                }

                rssis.add(rssi);
            }
        }
	}
}
