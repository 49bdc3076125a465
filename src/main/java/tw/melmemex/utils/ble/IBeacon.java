/*
 * Turns a raw BLE advertisement into an iBeacon identity. parse compares bytes 5 to 8 with a fixed
 * header, and parseIBeacon then reads the UUID, major, minor and tx power from the bytes that
 * follow. Any record that does not match, or that is too short, gives null.
 */
package tw.melmemex.utils.ble;

import android.annotation.SuppressLint;

import java.util.Arrays;

class IBeacon {
    public String uuid;
    public int major;
    public int minor;
    public int txPower;

    public IBeacon(String uuid, int major, int minor, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    public static IBeacon parse(byte[] bytes) {
        IBeacon iBeacon = null;
        // An index or other exception from a short record is swallowed, and null is returned.
        try {
            if ((bytes[5] & 0xff) == 0x4c &&
                    (bytes[6] & 0xff) == 0x00 &&
                    (bytes[7] & 0xff) == 0x02 &&
                    (bytes[8] & 0xff) == 0x15) {
                iBeacon = IBeacon.parseIBeacon(bytes);
            }
        } catch (Exception e) {
            // This is a normal error.
        }

        return iBeacon;
    }

    private static IBeacon parseIBeacon(byte[] bytes) {

        byte[] uuidBytes = Arrays.copyOfRange(bytes, 9, 25);
        @SuppressLint("DefaultLocale")
        String uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", uuidBytes[0], uuidBytes[1], uuidBytes[2], uuidBytes[3], uuidBytes[4], uuidBytes[5], uuidBytes[6], uuidBytes[7], uuidBytes[8], uuidBytes[9], uuidBytes[10], uuidBytes[11], uuidBytes[12], uuidBytes[13], uuidBytes[14], uuidBytes[15]);
        // Read as a big-endian 16-bit value, so bytes 0x01 0x02 give 258.
        int major = (bytes[25] & 0xff) * 0x100 + (bytes[26] & 0xff);
        int minor = (bytes[27] & 0xff) * 0x100 + (bytes[28] & 0xff);

        // Takes the byte as unsigned and subtracts 256, so 0xC5 (197) gives -59.
        int txPower = (bytes[29] & 0xff) - 256;

        return new IBeacon(uuid, major, minor, txPower);
    }
}
