/*
 * Builds iBeacon advertisement bytes by hand and checks IBeacon.parse and the UUID filter from
 * ScanFilterFactory against them. BleScannerTest reuses record and scanResult. Parsing must
 * recover the uuid, major, minor and tx power, and must return null for another company's data or
 * for a record that is too short.
 */
package tw.melmemex.utils.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** An iBeacon advertisement: flags, then Apple's manufacturer data 02 15, UUID, major, minor, tx power. */
    static byte[] record(String uuid, int major, int minor, int txPower) {
        // The layout is the nine-byte head, 16 UUID bytes at 9..24, major at 25..26, minor at
        // 27..28 and tx power at 29.
        byte[] bytes = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, bytes, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, so the uuid needs 32 hex digits once its
            // dashes are removed, or substring throws.
            bytes[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // Big-endian, with the casts keeping only the low eight bits: 258 gives 0x01 0x02, and
        // 65535 gives 0xFF 0xFF.
        bytes[25] = (byte) (major >> 8);
        bytes[26] = (byte) major;
        bytes[27] = (byte) (minor >> 8);
        bytes[28] = (byte) minor;
        bytes[29] = (byte) txPower;
        return bytes;
    }

    @Test
    public void parsesTheBeaconFields() {
        // 258 exercises both bytes of major, and 65535 checks that minor is read unsigned rather
        // than as -1.
        IBeacon beacon = IBeacon.parse(record(UUID, 258, 65535, -59));

        assertEquals(UUID, beacon.uuid);
        assertEquals(258, beacon.major);
        assertEquals(65535, beacon.minor);
        assertEquals(-59, beacon.txPower);
    }

    @Test
    public void otherAdvertisementsAreNotBeacons() {
        byte[] eddystone = record(UUID, 1, 1, -59);
        // Overwrites the first company-ID byte, 0x4C, so the data is no longer Apple's.
        eddystone[5] = (byte) 0xAA;
        assertNull(IBeacon.parse(eddystone));
        // Cut to 20 bytes, the record ends inside the UUID.
        assertNull(IBeacon.parse(Arrays.copyOf(record(UUID, 1, 1, -59), 20)));
    }

    @Test
    public void theScanFilterPassesBeaconsOfItsUuidOnly() {
        ScanFilter filter = ScanFilterFactory.fromUuid(UUID);

        assertTrue(filter.matches(scanResult(record(UUID, 7, 9, -60))));
        assertFalse(filter.matches(scanResult(record("00000000-DFFB-48D2-B060-D0F5A71096E0", 7, 9, -60))));
    }

    static ScanResult scanResult(byte[] record) {
        return new ScanResult(null, ScanRecord.parseFromBytes(record), -60, 0);
    }
}
