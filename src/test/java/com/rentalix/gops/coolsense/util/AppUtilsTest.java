/*
 * Pins the exact text and byte formats of AppUtils and the OTA_Update helpers with worked inputs.
 * It covers the clock command, duration text, hex to bits, phone validation, short byte order, the
 * HexBinaryCodec round trip and firmware version ordering.
 */
package com.rentalix.gops.coolsense.util;

import com.rentalix.gops.coolsense.OTA_Update.FirmwareVersion;
import com.rentalix.gops.coolsense.OTA_Update.HexBinaryCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void timestampCommandIsSTMEWithTwoDigitFields() {
        // Holds for any current time: only the shape is fixed, a four-digit year then five
        // two-digit fields joined by slashes.
        assertTrue(AppUtils.getTimestampCommand().matches("STME#\\d{4}/\\d\\d/\\d\\d/\\d\\d/\\d\\d/\\d\\d"));
    }

    @Test
    public void durationsPadOnlyUnderALargerUnit() {
        // 3661 s is 1 h, 1 min and 1 s. Minutes and seconds get two digits only when a larger unit
        // comes before them, so 65 s gives "1 min 05 sec" and 45 s stays "45 sec".
        assertEquals("1 hour 01 min 01 sec", AppUtils.formatDuration(3661));
        assertEquals("1 min 05 sec", AppUtils.formatDuration(65));
        assertEquals("45 sec", AppUtils.formatDuration(45));
    }

    @Test
    public void hexBecomesAtLeastEightBits() {
        // 0x0F is padded to eight bits, while 0x181 = 385 needs nine bits and keeps all of them
        // instead of being cut to eight.
        assertEquals("00001111", AppUtils.toBinaryString("0F"));
        assertEquals("110000001", AppUtils.toBinaryString("181"));
    }

    @Test
    public void phoneNumbersAreSevenToThirteenDigits() {
        assertTrue(AppUtils.isValidPhone("9876543"));
        // Boundaries: 7 digits pass, while 6 and 14 digits fail, and a letter fails at any length.
        assertFalse(AppUtils.isValidPhone("987654"));
        assertFalse(AppUtils.isValidPhone("98765432101234"));
        assertFalse(AppUtils.isValidPhone("98765x3210"));
    }

    @Test
    public void shortsGoLowByteFirst() {
        // 0x1234 comes out as 0x34 then 0x12, low byte first.
        assertArrayEquals(new byte[]{0x34, 0x12}, AppUtils.shortToBytes((short) 0x1234));
    }

    @Test
    public void hexBinaryCodecRoundTrips() {
        String coded = HexBinaryCodec.hexToBinary("a5");
        // The coding of "a5" is 1010 and 0101 for the two digits, then 10 and 05 for their values.
        // binaryToHex must read that coding back to the same hex.
        assertEquals("101001011005", coded);
        assertEquals("a50f", HexBinaryCodec.binaryToHex(HexBinaryCodec.hexToBinary("a50f")));
    }

    @Test
    public void firmwareVersionsCompareByNumber() {
        // Versions compare by number in each part, so 10 > 9 makes 1.10 the newer one, and "1" is
        // expected to equal "1.0".
        assertTrue(new FirmwareVersion("1.10").compareTo(new FirmwareVersion("1.9")) > 0);
        assertEquals(new FirmwareVersion("1.0"), new FirmwareVersion("1"));
    }
}
