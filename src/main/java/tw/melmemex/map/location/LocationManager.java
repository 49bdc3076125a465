/*
 * Turns BLE scan results into an indoor position and passes position and compass heading to
 * listeners. The scanner calls onSearchResult, which matches each advertisement to a configured
 * beacon and hands the matches to onBeaconsScanned. That method keeps the floor and group of the
 * first few beacons and blends up to three beacon points into a raw fix. It files the fix in a
 * newest-first history, and once a floor has three history entries it moves the published location
 * part way toward that floor's newest fix. Results go out through dispatchResult to the main
 * thread; beaconLock guards location state, headingLock guards heading state, and the single
 * P_Sensor stops only when neither side is active.
 */
package tw.melmemex.map.location;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectConstant;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.Response;
import tw.melmemex.map.data.Beacon;
import tw.melmemex.map.data.DataManager;
import tw.melmemex.utils.PerfectUtils;
import tw.melmemex.utils.ble.BleScanner;
import tw.melmemex.utils.ble.ScanResult2;

public final class LocationManager implements BleScanner.ScanListener, P_Sensor.OnSensorHeadingListener {
    //BLE掃描的頻率
    public static final float BleScanPeriod = 1f;//1秒
    /**
     * Volatile so the double-checked locking in getInstance cannot hand out a partly built
     * manager.
     */
    private static volatile LocationManager instance;
    /**
     * Bound to the main looper, so every dispatched location result runs on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private final Object beaconLock = new Object();
    private final Object headingLock = new Object();
    /**
     * Spare PendingLocation objects handed out by obtainEntry and returned by releaseEntry,
     * guarded by their own monitor.
     */
    private final List<PendingLocation> entryPool = new ArrayList<>();
    /**
     * Raw fixes with the newest at index 0. onBeaconsScanned trims it once a floor gathers three
     * entries, and stopUpdateLocation clears it.
     */
    private final List<PendingLocation> history = new ArrayList<>();
    private final BleScanner bleScanner;
    /**
     * Bounds and start value for tolerance. onBeaconsScanned moves the published location by
     * 1000/tolerance of the gap to the new fix, so 3000 moves it a third of the way and 21000
     * about 5%.
     */
    private final int minTolerance = 3000;
    private final int defaultTolerance = 6000;
    private final int maxTolerance = 21000;
    private final float toleranceFactor = 1.5f;//誤差變動的因子 * or /
    /**
     * Package-private so LocationDispatcher can read it on the main thread.
     */
    UpdateLocationListener locationListener;
    private UpdateHeadingListener headingListener;
    /**
     * The smoothed position that each new fix pulls toward; null until the first fix after a start
     * or stop.
     */
    private Location location;
    /**
     * A separate Location object holding the same values, handed to listeners and returned by
     * getLocation.
     */
    private Location displayLocation;
    private boolean locating = false;
    private boolean headingActive = false;
    private float tolerance = minTolerance; //可接受的定位精準度(誤差)
    private List<Beacon> beacons;
    /**
     * Per-floor buckets rebuilt from history on each scan. The lists are cleared in place, so
     * currentGroup may point at one of them.
     */
    private Map<String, List<PendingLocation>> floorGroups = new HashMap<>();
    private List<PendingLocation> currentGroup = new ArrayList<>();
    //sensor
    private P_Sensor headingSensor;

    /**
     * Order matters here: bleScanner must exist before updateData, which calls clearFilters and
     * addUuidFilter on it. The sensor reports heading back to this object.
     */
    private LocationManager() {
        //get beacons
        DataManager.getInstance();
        bleScanner = BleScanner.create(PerfectMap.getInstance().getContext(), BleScanPeriod);
        //load data
        updateData();
        //place sensor listener to detect device heading
        headingSensor = new P_Sensor(PerfectMap.getInstance().getContext(), this);
    }


    /**
     * Counts group ids among the first three beacons and returns the most frequent one, or
     * DEF_BEACON_GROUP when another id ties it or the list is empty. For [g1, g1, g2] it returns
     * g1; for [g1, g2, g3] every count is 1, so the tie check returns DEF_BEACON_GROUP and the
     * caller keeps all beacons.
     */
    private String findDominantGroup(List<Beacon> beacons) {
        Map<String, Integer> countMap = new HashMap<>();
        //假設前3個rssi index 過半數 同group id 如果都不同 則group id 選 -1
        for (int cnt = 0; cnt < ((beacons.size() > 3) ? 3 : beacons.size()); cnt++) {
            final Beacon b0 = beacons.get(cnt);
            if (countMap.get(b0.getGroupId()) == null) {
                countMap.put(b0.getGroupId(), 1);
            } else {
                int sum = countMap.get(b0.getGroupId());
                countMap.put(b0.getGroupId(), sum + 1);
            }
        }
        int ii = 0;
        String max = PerfectConstant.DEF_BEACON_GROUP;
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() > ii) {
                max = entry.getKey();
                ii = entry.getValue();
            }
        }
        // Second pass: a different id with the same top count means there is no majority.
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (!max.equals(entry.getKey())) {
                if (entry.getValue() == ii) {
                    //如果有另一個值相等 即不能確定
                    return PerfectConstant.DEF_BEACON_GROUP;
                }
            }
        }
        return max;
    }

    //用來搜尋到所有beacon後 判斷當下的位置
    private void onBeaconsScanned(List<Beacon> scannedBeacons) {
        // The filtering below removes entries from the caller's list in place, so listeners
        // receive only the beacons that survived it.
        if (scannedBeacons.size() > 0) {
            // Buckets from the previous scan are emptied, and currentGroup starts empty, so a fix
            // needs a floor that gathers three entries in this scan.
            for (Map.Entry<String, List<PendingLocation>> entry : floorGroups.entrySet()) {
                List<PendingLocation> value = entry.getValue();
                if (value != null) {
                    value.clear();
                }
            }
            // Replaced rather than cleared, because the old list may be one of the floorGroups
            // buckets.
            currentGroup = new ArrayList<>();

            //FIND最強信號的FLOOR ID
            String floorId = findDominantFloor(scannedBeacons);
            // Drops beacons not on the dominant floor; cnt-- keeps the index on the element that
            // slid into the removed slot.
            for (int cnt = 0; cnt < scannedBeacons.size(); cnt++) {
                Beacon beacon = scannedBeacons.get(cnt);
                if (!beacon.getFloorId().equals(floorId)) {
                    scannedBeacons.remove(cnt);
                    cnt--;
                }
            }
            //假設前3個rssi index 過半數 同group id 如果都不同 則group id 選 -1
            String max = findDominantGroup(scannedBeacons);
            // With no single dominant group, every beacon on the floor is kept.
            if (!max.equals(PerfectConstant.DEF_BEACON_GROUP)) {
                for (int cnt = 0; cnt < scannedBeacons.size(); cnt++) {
                    final Beacon b0 = scannedBeacons.get(cnt);
                    if (!b0.getGroupId().equals(max)) {
                        //不同的group id 將會移除
                        scannedBeacons.remove(cnt);
                        cnt--;
                    }
                }
            }
            if (scannedBeacons.size() > 0) {
                //挑訊號最強的作為比重計算
                Beacon maxBc = scannedBeacons.get(0);
                int cntBeaconToFilter = (scannedBeacons.size() > 3) ? 3 : scannedBeacons.size();
                float sumOfDist = 0f;
                //先加總所有distance
                for (int kk = 0; kk < cntBeaconToFilter; kk++) {
                    sumOfDist += scannedBeacons.get(kk).getDist();
                }
                // Each of up to three beacons gets the sum of the other beacons' distances divided
                // by this total, so a closer beacon weighs more and the weights add to 1. With
                // distances 1, 2 and 3 the total is 12 and the weights are 5/12, 4/12 and 3/12.
                // With two beacons at 1 and 3 the weights are 3/4 and 1/4.
                float weight = sumOfDist * (cntBeaconToFilter - 1);//依比重 依據距離 計算 目前位置 距離 該beacon的比重
                Integer mx = null, my = null;
                for (int kk = 0; kk < cntBeaconToFilter; kk++) {
                    float sumDist = 0f;
                    for (int kk2 = 0; kk2 < cntBeaconToFilter; kk2++) {
                        if (kk != kk2) {
                            //不是自己
                            sumDist += scannedBeacons.get(kk2).getDist();//依比重 依據距離 計算 目前位置 距離 該beacon的比重
                        }
                    }
                    // With one beacon, weight is 0 and this branch takes that beacon's point
                    // directly instead of dividing.
                    if (sumDist == 0f) {//代表只掃到一顆beacon
                        mx = (int) scannedBeacons.get(kk).getMapPoint().getX();
                        my = (int) scannedBeacons.get(kk).getMapPoint().getY();
                    } else {
                        if (mx == null) {
                            mx = 0;
                        }
                        if (my == null) {
                            my = 0;
                        }
                        // Each term is cast to int before it is added, so the sum can land up to
                        // one unit per beacon below the exact blend.
                        mx += (int) (sumDist * scannedBeacons.get(kk).getMapPoint().getX() / weight);//依BEACON的MAPPOINT計算目前位置
                        my += (int) (sumDist * scannedBeacons.get(kk).getMapPoint().getY() / weight);//依BEACON的MAPPOINT計算目前位置
                    }
                }
                if (mx != null && my != null) {
                    // 1, 3 or 5 for one, two or three beacons, stored on the entry.
                    int weight_z = cntBeaconToFilter * 2 - 1;
                    PendingLocation pal = obtainEntry(String.valueOf(maxBc.getFloorId()), mx, my, weight_z);
                    // The newest fix goes first so the grouping below favors recent entries.
                    history.add(0, pal);
                    // Nothing is published until history holds three fixes.
                    if (history.size() >= 3) {//現有紀錄開始分群
                        boolean sortOver = false;
                        // Walks history newest first, bucketing by floor until one floor reaches
                        // three entries. That bucket becomes currentGroup, and every older entry
                        // is released to the pool and removed. With floors [A, B, A, A, B], floor
                        // A fills at index 3 and the final B is dropped, leaving four entries.
                        for (int cnt = 0; cnt < history.size(); cnt++) {
                            PendingLocation pl = history.get(cnt);
                            String sfloorId = pl.location.getMapPoint().getFloorId();
                            if (!sortOver) {
                                List<PendingLocation> pendingList = floorGroups.get(sfloorId);
                                if (pendingList == null) {
                                    pendingList = new ArrayList<>();
                                    floorGroups.put(sfloorId, pendingList);
                                }
                                pendingList.add(pl);
                                if (pendingList.size() >= 3) {
                                    sortOver = true;
                                    currentGroup = pendingList;
                                }
                            } else {
                                releaseEntry(pl);
                                history.remove(cnt);
                                cnt--;
                            }
                        }
                        // Empty when no floor has three entries yet; that case falls through to
                        // NotFindUserLocation.
                        if (currentGroup.size() > 0) {
                            //計算
                            final Integer x;
                            final Integer y;
                            // The group's first entry is the newest fix on that floor.
                            x = (int) currentGroup.get(0).location.getMapPoint().getX();
                            y = (int) currentGroup.get(0).location.getMapPoint().getY();
                            // Reported accuracy is the first beacon's distance clamped to 6..12,
                            // so 4 becomes 6 and 15 becomes 12.
                            final float tol = Math.min(Math.max(maxBc.getDist(), 6), 12);
                            final String fid = currentGroup.get(0).location.getMapPoint().getFloorId();
                            // The first fix is taken as is. location and displayLocation are
                            // distinct objects holding the same point.
                            if(location == null) {
                                location = obtainEntry(fid, x, y,0).location;
                                displayLocation = obtainEntry(fid, x, y,0).location;
                            } else {
                                if (location.getMapPoint().getFloorId().equals(fid)) {
                                    //同樓層精度變大
                                    final boolean moving = headingSensor.isMoving();
                                    // A jump counts as too far when it is more than 20 times tol,
                                    // for example beyond 120 when tol is 6.
                                    final double dist = Math.hypot(x - location.getMapPoint().getX(), y - location.getMapPoint().getY());
                                    boolean toofar = dist > tol * 10 * 2;
                                    // Dividing makes the next step larger, so the position follows
                                    // movement or a big jump quickly; multiplying makes it stiffer
                                    // while the device is still. From 3000, a still update goes to
                                    // 4500, and a moving one goes to 2000, which is clamped back
                                    // to 3000.
                                    if (moving || toofar) {//精度加強
                                        tolerance /= toleranceFactor;
                                    } else {//精度降低
                                        tolerance *= toleranceFactor;
                                    }
                                    tolerance = Math.min(tolerance, maxTolerance);//最大精度
                                    tolerance = Math.max(tolerance, minTolerance);//最小精度
                                } else {
                                    //不同樓層直接重置精度
                                    tolerance = 1000f;
                                }
                                // At 1000, as after a floor change, the factor is 1 and the
                                // position jumps straight to the new fix. At 3000 it moves a third
                                // of the way: from (100,100) toward (130,100) it lands at
                                // (110,100). The next same-floor fix turns 1000 into 667 or 1500,
                                // and both clamp to 3000.
                                float factor = 1000f / tolerance;//限縮精度
                                float cx = location.getMapPoint().getX(), cy = location.getMapPoint().getY();
                                float px = x - cx;
                                float py = y - cy;
                                px *= factor;
                                py *= factor;

                                //set for location tolerance
                                location.setFloorId(fid);
                                location.setXY(cx + px, cy + py);
                                location.setTolerance(tol);
                                //set for display
                                displayLocation.setFloorId(fid);
                                displayLocation.setXY(cx + px, cy + py);
                                displayLocation.setTolerance(tol);
                            }
                            // Set in both branches above, so a completed fix ends here as a Ready
                            // result.
                            if(displayLocation != null) {
                                dispatchResult(this.displayLocation, scannedBeacons, new Response(Response.Status.Ready, Response.Ready));
                                return;
                            }
                        }
                    }
                }
            }
            // Reached when filtering, history or grouping produced no fix.
            dispatchResult(null, scannedBeacons, new Response(Response.Status.Info, Response.NotFindUserLocation));
        } else {
            dispatchResult(null, scannedBeacons, new Response(Response.Status.Info, Response.NotFindBeacons));
        }
    }

    /**
     * Stops scanning and heading before dropping the singleton, so the next getInstance builds a
     * new manager, scanner and sensor.
     */
    public static void destroy() {
        synchronized (LocationManager.class) {
            if (instance != null) {
                instance.stopUpdateLocation();
                instance.stopUpdatingHeading();
            }
            instance = null;
            System.gc();
            System.runFinalization();
        }
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            synchronized (LocationManager.class) {
                if (instance == null) {
                    instance = new LocationManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void bluetoothNotEnable() {
        // An Error status makes dispatchResult also stop location updates, the same as for the
        // other error callbacks.
        LocationManager.this.dispatchResult(null, null, new Response(Response.Status.Error, Response.BluetoothNotEnabled));
    }

    /**
     * True only if the device reports BLE and at least one configured beacon lies on floorId; an
     * unknown floor gives false.
     */
    public boolean canLocating(String floorId) {
        synchronized (beaconLock) {
            boolean hasFloor = false;
            if (PerfectMap.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                for (Beacon b : beacons) {
                    Beacon beacon = b;
                    if (beacon.getFloorId().equals(floorId)) {
                        hasFloor = true;
                        break;
                    }
                }
            }
            return hasFloor;
        }
    }

    @Override
    public void deviceNotSupport() {
        LocationManager.this.dispatchResult(null, null, new Response(Response.Status.Error, Response.DeviceNotSupportedBLE));
    }

    public List<Beacon> getBeacons() {
        synchronized (beaconLock) {
            return beacons;
        }
    }

    /**
     * Copies location into displayLocation and returns that shared object, so the caller's
     * reference changes with later fixes. Returns null before the first fix or after a stop.
     */
    public Location getLocation() {
        if (location != null) {
            MapPoint mapPoint = location.getMapPoint();
            if(displayLocation == null) {
                displayLocation = obtainEntry(mapPoint.getFloorId(), mapPoint.getX(), mapPoint.getY(),0).location;
            } else {
                displayLocation.setFloorId(mapPoint.getFloorId());
                displayLocation.setXY(mapPoint.getX(), mapPoint.getY());
            }
            displayLocation.setTolerance(location.getTolerance());
            return displayLocation;
        } else {
            return null;
        }
    }

    @Override
    public void gpsNotEnable() {
        LocationManager.this.dispatchResult(null, null, new Response(Response.Status.Error, Response.GPSNotEnabled));
    }

    public boolean isBluetoothEnabled() {
        return bleScanner != null && bleScanner.getAdapter() != null && bleScanner.getAdapter().isEnabled();
    }

    public boolean isGPSEnable() {
        return BleScanner.isGpsReady();
    }

    public boolean isHeading() {
        return headingActive;
    }

    public boolean isLocating() {
        return locating;
    }

    public boolean isSupportBLE() {
        return BleScanner.isBluetoothLeSupported(PerfectMap.getInstance().getContext());
    }

    /**
     * Runs under beaconLock, the same lock that start, stop and updateData take, so a scan result
     * is never processed while they run.
     */
    @Override
    public void onSearchResult(List<ScanResult2> scanResult2List) {
        synchronized (beaconLock) {
            //check is locating
            if (locating == false) {
                return;
            }
            if (scanResult2List.size() == 0) {
                dispatchResult(null, new ArrayList<Beacon>(), new Response(Response.Status.Info, Response.NotFindBeacons));
                return;
            }
            //for next calculate
            List<Beacon> scannedBeacons = new ArrayList<>();//搜尋到的beacon
            //開始搜尋符合的設備(UUID)
            for (ScanResult2 sr : scanResult2List) {
                for (Beacon b : beacons) {
                    Beacon beacon = b;
                    //disabled beacon
                    if (beacon.getStatus() == 0) {
                        continue;
                    }
                    if (!beacon.getUuid().equals(sr.getUuid()) || sr.getMajor() != beacon.getMajorId()
                            || sr.getMinor() != beacon.getMinorId()) {
                        continue;
                    }
                    // The configured Beacon object itself is updated, so its rssi and dist carry
                    // the latest reading for anyone holding the list from getBeacons.
                    beacon.setRssi(sr.getRssi());
                    beacon.setTxPower(sr.getTxPower());
                    beacon.setDist(bleScanner.calculateDistance(sr.getRssi(), sr.getTxPower()));
                    scannedBeacons.add(beacon);
                    break;
                }
            }
            onBeaconsScanned(scannedBeacons);
        }
    }

    @Override
    public void onSearchTimeout() {

    }

    @Override
    public void onSensorHeadingListener(float heading, int accuracy) {
        synchronized (headingLock) {
            if (headingListener != null) {
                headingListener.updateHeadingListener(heading, accuracy, new Response(Response.Status.Ready, Response.Ready));
            }
        }
    }

    public void setBluetoothScanMode(int scanMode) {
        synchronized (beaconLock) {
            if (bleScanner != null) {
                bleScanner.setScanMode(scanMode);
            }
        }
    }

    /**
     * Stores the listener before any check. Scanning starts only when beacons are configured;
     * otherwise an Error result is posted, and that result also calls stopUpdateLocation.
     */
    public void startUpdateLocation(UpdateLocationListener locationListener) {
        synchronized (beaconLock) {
            PerfectUtils.checkNull(true, locationListener);
            if (this.locationListener != locationListener) {
                this.locationListener = locationListener;
            }
            if (bleScanner != null) {
                if (beacons.size() > 0) {
                    locating = true;
                    headingSensor.start();
                    bleScanner.addListener(this);
                    bleScanner.startScan();
                } else {
                    dispatchResult(null, null, new Response(Response.Status.Error, Response.ProjectNotSupportedLocation));
                }
            } else {
                dispatchResult(null, null, new Response(Response.Status.Error, Response.Other));
            }
        }
    }

    /**
     * Starts the shared sensor; heading events then flow through onSensorHeadingListener.
     */
    public void startUpdatingHeading(UpdateHeadingListener headingListener) {
        synchronized (headingLock) {
            PerfectUtils.checkNull(true, headingListener);
            if (this.headingListener != headingListener) {
                this.headingListener = headingListener;
            }
            headingActive = true;
            headingSensor.start();
        }
    }

    /**
     * Resets the fix state so the next start begins with a fresh first fix. The sensor keeps
     * running if heading updates are still active.
     */
    public void stopUpdateLocation() {
        synchronized (beaconLock) {
            locating = false;
            location = null;
            displayLocation = null;
            if (history != null) {
                history.clear();
            }
            if (bleScanner != null) {
                bleScanner.stopScan();
            }
            stopSensorIfIdle();
        }
    }

    /**
     * Clears the listener so later sensor events are dropped, and stops the sensor only if
     * location updates are also off.
     */
    public void stopUpdatingHeading() {
        synchronized (headingLock) {
            headingActive = false;
            headingListener = null;
            stopSensorIfIdle();
        }
    }

    /**
     * Reloads beacons from DataManager and rebuilds the scanner filters, one UUID filter per
     * beacon. Held under beaconLock so a scan result never sees a half-updated list.
     */
    public void updateData() {
        synchronized (beaconLock) {
            DataManager dataManager = DataManager.getInstance();
            beacons = dataManager.getBeacons();//初始化 取得所有Beacon設定
            bleScanner.clearFilters();
            for (Beacon beacon : beacons) {
                bleScanner.addUuidFilter(beacon.getUuid());
            }
        }
    }

    /**
     * Error responses stop locating first. Every result is then posted to the main thread, so
     * listeners run later there rather than inside the scan callback.
     */
    private void dispatchResult(Location location, List<Beacon> scannedBeacons, Response response) {
        if (response.status == Response.Status.Error) {
            stopUpdateLocation();//關閉定位
        }
        handler.post(new LocationDispatcher(this, location, scannedBeacons, response));
    }

    /**
     * The shared sensor stops only when neither location nor heading needs it.
     */
    private void stopSensorIfIdle() {
        if (headingSensor != null && locating == false && headingActive == false) {
            headingSensor.stop();
        }
    }

    /**
     * Groups the first three beacons by floor and returns the floor holding most of them; on a
     * tie, the floor whose first listed beacon has the higher rssi wins. For [F1 at -60, F2 at
     * -55, F1 at -70], F1 wins 2 to 1; for [F1 at -60, F2 at -55], F2 wins the tie. Returns an
     * empty string only for an empty list.
     */
    private String findDominantFloor(List<Beacon> sBeacons) {
        //對所有搜尋到的BEACON 分成群組
        Map<String, List<Beacon>> groups = new HashMap<>();
        //只取前3個
        for (int cnt = 0 ; cnt < ((sBeacons.size() > 3) ? 3 : sBeacons.size()); cnt ++) {
            Beacon b0 = sBeacons.get(cnt);
            List<Beacon> glist = groups.get(b0.getFloorId());
            if(glist == null) {
                glist = new ArrayList<>();
                groups.put(b0.getFloorId(), glist);
            }
            glist.add(b0);
        }
        //資料已收集完成
        int cntMax = 0;
        // Used only for ties. The first floor seen always wins on count, since any count beats 0.
        float rssiMax = -99;
        String floorId = "";
        for (Map.Entry<String, List<Beacon>> entry : groups.entrySet()) {
            final List<Beacon> beacons = entry.getValue();
            if(beacons.size() > cntMax) {
                cntMax = beacons.size();
                floorId = entry.getKey();
                rssiMax = beacons.get(0).getRssi();
            } else if(beacons.size() == cntMax) {
                //選訊號最強的
                Beacon beacon = beacons.get(0);
                if(beacon.getRssi() > rssiMax) {
                    floorId = entry.getKey();
                    rssiMax = beacon.getRssi();
                }
            }
        }
        return floorId;
    }

    /**
     * Reuses a pooled entry when one is free, resetting its floor, point and weight; otherwise it
     * allocates a new one.
     */
    private PendingLocation obtainEntry(String floorId, float x, float y, int weight) {
        synchronized (entryPool) {
            if (entryPool.size() > 0) {
                PendingLocation er = entryPool.get(0);
                entryPool.remove(0);
                er.location.setFloorId(floorId);
                er.location.setXY(x, y);
                er.weight = weight;
                return er;
            } else {
                PendingLocation er = new PendingLocation();
                er.location = new Location(floorId, x, y);
                er.weight = weight;
                return er;
            }
        }
    }

    /**
     * Null is ignored, so the pool holds only real entries.
     */
    private void releaseEntry(PendingLocation r) {
        synchronized (entryPool) {
            if(r != null) {
                entryPool.add(r);
            }
        }
    }

    public interface UpdateHeadingListener {
        void updateHeadingListener(float heading, int status, Response response);
    }

    /**
     * Receives location results on the main thread through LocationDispatcher.
     */
    public interface UpdateLocationListener {
        void updateLocationListener(Location location, List<Beacon> beacons, Response response);
    }
}
