/*
 * Holds one beacon's identity, its position on a floor and the latest signal readings. The
 * constructor fixes the identity and position, while rssi, dist and txPower are left for callers
 * to update through the setters. Floor and beacon lookups go through the shared DataManager
 * instance. Two kinds of identity exist: equals compares only the database beaconId, and compare
 * matches on uuid, major and minor.
 */
package tw.melmemex.map.data;

import java.util.Locale;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectConstant;
import tw.melmemex.utils.PerfectUtils;

/**
 * Beacon information
 *
 */
public class Beacon extends DataItem {
    private int beaconId;
    private int majorId;
    private int minorId;
    private int sx;
    private int sy;
    private int status;
    private String uuid;
    private String groupId;
    private String buildingId;
    private MapPoint point;
    /**
     * Reused by getMapPoint, which stores whatever point.copy returns here and hands back that
     * same object.
     */
    private MapPoint mapPointCache;

    /**
     * Not set by the constructor, so these stay 0 until setRssi, setDist or setTxPower is called.
     */
    private float rssi;
    private float dist;
    private int txPower;

    public Beacon(int beaconId, int major, int minor, float mapX, float mapY, float mapZ, int status,
                     int sx, int sy, String floorId, String uuid, String group, String buildingId) {
        this.beaconId = beaconId;
        this.majorId = major;
        this.minorId = minor;
        this.status = status;
        this.sx = sx;
        this.sy = sy;
        this.uuid = uuid;
        this.groupId = group;
        this.buildingId = buildingId;

        // The floor id is kept only inside this point, and getFloorId reads it back from there.
        this.point = new MapPoint(floorId, mapX, mapY);
    }

    static public Beacon getBeaconByMajorMinor(int major, int minor) {
        return DataManager.getInstance().findBeaconByMajorMinor(major, minor);
    }

    /**
     * check beacon if compatible
     *
     * @param target target beacon
     * @return compatible or not
     */
    public boolean compare(Beacon target) {
        if (target == null) {
            return false;
        }
        // The call goes through target's uuid, so target must have a non-null uuid; beaconId plays
        // no part in this match.
        return target.getUuid().equals(uuid) &&
                target.getMajorId() == majorId &&
                target.getMinorId() == minorId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Beacon)) {
            return false;
        }

        // Only beaconId decides equality, so two beacons with different uuid, major or minor are
        // still equal if their ids match.
        return ((Beacon)other).getBeaconId() == beaconId;
    }

    /**
     * get beacon id
     *
     * @return beacon id
     */
    public int getBeaconId() {
        return beaconId;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public float getDist() {
        return dist;
    }

    public Floor getFloor() {
        return DataManager.getInstance().findFloorById(this.getFloorId());
    }

    /**
     * get floor id
     *
     * @return floor id
     */
    public String getFloorId() {
        return point.getFloorId();
    }

    public String getGroupId() {
        // A null or empty group is replaced with the default and written back, so later calls
        // return the stored default without checking again.
        if (PerfectUtils.isEmptyString(groupId)) {
            groupId = PerfectConstant.DEF_BEACON_GROUP;
        }

        return groupId;
    }

    public int getMajorId() {
        return majorId;
    }

    /**
     * get beacon's position
     *
     * @return map point
     */
    public MapPoint getMapPoint() {
        mapPointCache = point.copy(mapPointCache);
        return mapPointCache;
    }

    public int getMinorId() {
        return minorId;
    }

    public float getRssi() {
        return rssi;
    }

    public int getStatus() {
        return status;
    }

    public int getSx() {
        return sx;
    }

    public int getSy() {
        return sy;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDist(float dist) {
        this.dist = dist;
    }

    public void setRssi(float rssi) {
        this.rssi = rssi;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public String toString() {
        // For example, floor "F1", major 5 and minor 12 give "F1_5_12"; Locale.ENGLISH keeps the
        // digits ASCII.
        return String.format(Locale.ENGLISH, "%s_%d_%d", getFloorId(), getMajorId(), getMinorId());
    }
}
