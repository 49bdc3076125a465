/*
 * Holds one beacon's UUID, major and minor, its advertised tx power and a float RSSI. Every field
 * is final and set once by the constructor, so an instance never changes after it is built.
 */
package tw.melmemex.utils.ble;

/**
 * One beacon of a scan period, with the RSSI averaged over that period.
 */
public class ScanResult2 {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final float rssi;

    public ScanResult2(String uuid, int major, int minor, int txPower, float rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public float getRssi() {
        return rssi;
    }
}
