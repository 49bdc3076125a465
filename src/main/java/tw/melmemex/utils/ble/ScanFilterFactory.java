package tw.melmemex.utils.ble;

import android.bluetooth.le.ScanFilter;

/**
 * Builds platform scan filters for iBeacons, the advertisements that IBeacon parses.
 */
class ScanFilterFactory {
    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * Matches the iBeacon type bytes 02 15 and the given UUID (8-4-4-4-12 hex); major, minor and
     * tx power may be anything.
     */
    static ScanFilter fromUuid(String uuid) {
        byte[] data = new byte[23];
        byte[] mask = new byte[23];
        data[0] = 0x02;
        data[1] = 0x15;
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            data[2 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        for (int i = 0; i < 18; i++) {
            mask[i] = (byte) 0xff;
        }
        return new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, data, mask).build();
    }
}
