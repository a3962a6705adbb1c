/*
 * Unit checks for VariantParser's static helpers, using hand-built bytes and the packets shared
 * with DrarilixVariantServiceTest. They cover reading and writing EOL bit fields in a byte, part
 * number and hardware variants from a coding packet, and device version fields, including the
 * packet lengths accepted.
 */
package com.drarilix.variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VariantParserTest {
    private static final byte[] CODING =
            HexFormat.of().parseHex(DrarilixVariantServiceTest.CODING_PACKET);

    @Test
    public void eolBitFieldsParseAndEncode() {
        // The arguments act as byte index, lowest bit and width: 0xB4 is 1011 0100, and bits 4 to
        // 2 are 101 = 5. Encoding 2 clears those bits to 0xA0 and adds 2 << 2, giving 0xA8.
        VariantInfo.EOLParseInfo bits2to4 = new VariantInfo.EOLParseInfo(0, 2, 3);
        assertEquals(5, VariantParser.parseEOLVariant((byte) 0xB4, bits2to4));
        assertEquals((byte) 0xA8, VariantParser.encodeEOLVariant((byte) 0xB4, (byte) 2, bits2to4));
        // Bits 7 and 6 of 0x80 are 10, which gives 2.
        VariantInfo.EOLParseInfo top = new VariantInfo.EOLParseInfo(0, 6, 2);
        assertEquals(2, VariantParser.parseEOLVariant((byte) 0x80, top));
    }

    @Test
    public void partNumberAndHwVariantsOfACodingPacket() {
        assertEquals("96560SW000", VariantParser.parsePartNumber(CODING));
        // Encoding returns a new array: CODING still parses to the old number, and the shorter
        // number parses back as given.
        byte[] encoded = VariantParser.encodePartNumber(CODING, "96560SW1");
        assertEquals("96560SW1", VariantParser.parsePartNumber(encoded));
        assertEquals("96560SW000", VariantParser.parsePartNumber(CODING));
        Map<String, String> hw = VariantParser.parseHWVariant(CODING);
        assertEquals("EXTERNAL_AMP", hw.get("MICOM_HW_AMP"));
        assertEquals("EXTERNAL_MONITOR", hw.get("MICOM_HW_MONITOR"));
        assertEquals("MERCURY", hw.get("MICOM_HW_DSP"));
        assertEquals("SXM_USA_ONLY", hw.get("MICOM_HW_SATELLITE"));
        byte[] bad = CODING.clone();
        // Setting byte 8 to 0x82 gives UNKNOWN for the amplifier; a 46-byte array gives a null
        // map, and a null packet gives a null part number.
        bad[8] = (byte) 0x82;
        assertEquals("UNKNOWN", VariantParser.parseHWVariant(bad).get("MICOM_HW_AMP"));
        assertNull(VariantParser.parseHWVariant(new byte[46]));
        assertNull(VariantParser.parsePartNumber(null));
    }

    @Test
    public void deviceVersionReadsTheMicomVersionUnsigned() {
        byte[] packet = HexFormat.of().parseHex(DrarilixVariantServiceTest.VERSION_PACKET);
        Map<String, String> versions = VariantParser.parseDeviceVersion(packet);
        assertEquals("384", versions.get("SYSTEM_MICOM_SW_VER"));
        // Bytes 5 and 6 are read unsigned: setting both to 0xff gives 65535 rather than a negative
        // value; versions was parsed before this change, so the checks below still see the
        // original packet.
        packet[5] = (byte) 0xff;
        packet[6] = (byte) 0xff;
        assertEquals("65535", VariantParser.parseDeviceVersion(packet).get("SYSTEM_MICOM_SW_VER"));
        assertEquals("T02.00", versions.get("SYSTEM_EXT_AMP_TUNING_VER"));
        assertEquals("12AB", versions.get("SYSTEM_MICOM_SW_VER_PREFIX"));
        // A 30-byte copy with byte 7 changed still parses but without prefix or build date, while
        // 29 bytes give a null map, so 30 is the shortest length accepted.
        byte[] shortPacket = java.util.Arrays.copyOf(packet, 30);
        shortPacket[7] = 'X';
        Map<String, String> partial = VariantParser.parseDeviceVersion(shortPacket);
        assertNull(partial.get("SYSTEM_MICOM_SW_VER_PREFIX"));
        assertNull(partial.get("SYSTEM_MICOM_SW_BUILDDATE"));
        assertNull(VariantParser.parseDeviceVersion(new byte[29]));
    }
}
