/*
 * Decodes and encodes the raw byte packets the variant service works with: a hardware variant
 * packet of at least 47 bytes, a device version packet of at least 30 bytes, and single EOL bytes
 * that hold packed bit fields. Each parse method first rejects null or short input by returning
 * null, then reads bytes at fixed offsets into a new string map keyed by names such as
 * MICOM_HW_DSP or SYSTEM_CAN_DB_VER. Nested holder classes turn hardware codes into names.
 * encodeEOLVariant and encodePartNumber are the inverses of parseEOLVariant and parsePartNumber,
 * and neither changes its input. The class keeps no mutable state, so its static methods can be
 * called in any order.
 */
package com.drarilix.variant;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VariantParser {
    private static final String DBG_TAG = "VariantParser";

    /**
     * Minimum hardware variant packet length; both parseHWVariant and parsePartNumber reject
     * shorter arrays, and the part number field at bytes 32 to 45 lies inside it.
     */
    private static final int VARIANT_PACKET_SIZE = 47;

    /**
     * Offsets of the single-byte hardware fields. Each byte is widened as a signed value, so any
     * code of 0x80 or above becomes negative and maps to UNKNOWN.
     */
    private static final int HW_VARIANT_AMP_INDEX = 8;
    private static final int HW_VARIANT_KEY_INDEX = 9;
    private static final int HW_VARIANT_MONITOR_INDEX = 10;
    private static final int HW_VARIANT_DSP_INDEX = 11;
    private static final int HW_VARIANT_SATELLITE_INDEX = 12;
    private static final int HW_VARIANT_MODEM_INDEX = 13;
    /**
     * The part number fills HW_VARIANT_PARTNUMBER_LENGTH bytes from this offset, indices 32 to 45,
     * padded with ASCII spaces.
     */
    private static final int HW_VARIANT_PARTNUMBER_INDEX = 32;
    private static final int HW_VARIANT_PARTNUMBER_LENGTH = 14;
    private static final int HW_VARIANT_PARTNUMBER_END = 32;

    /**
     * Codes for the amplifier byte at index 8. toString returns the constant's name, or UNKNOWN
     * for any other value, so it never returns null; the holders below follow the same pattern for
     * bytes 9 to 13.
     */
    public static class HW_VARIANT_AMP {
        public static final int CH6_INTERNAL_AMP = 0;
        public static final int CH4_INTERNAL_AMP = 1;
        public static final int EXTERNAL_AMP = 2;

        public static String toString(int type) {
            String result = null;

            switch (type) {
                case CH6_INTERNAL_AMP:
                    result = "CH6_INTERNAL_AMP";
                    break;
                case CH4_INTERNAL_AMP:
                    result = "CH4_INTERNAL_AMP";
                    break;
                case EXTERNAL_AMP:
                    result = "EXTERNAL_AMP";
                    break;
                default:
                    result = "UNKNOWN";
                    break;
            }
            return result;
        }
    }

    public static class HW_VARIANT_KEY {
        public static final int INTERNAL_KEY = 0;
        public static final int EXTERNAL_KEY = 1;

        public static String toString(int type) {
            String result = null;

            switch (type) {
                case INTERNAL_KEY:
                    result = "INTERNAL_KEY";
                    break;
                case EXTERNAL_KEY:
                    result = "EXTERNAL_KEY";
                    break;
                default:
                    result = "UNKNOWN";
                    break;
            }
            return result;
        }
    }

    public static class HW_VARIANT_MONITOR {
        public static final int INTERNAL_MONITOR = 0;
        public static final int EXTERNAL_MONITOR = 1;

        public static String toString(int type) {
            String result = null;

            switch (type) {
                case INTERNAL_MONITOR:
                    result = "INTERNAL_MONITOR";
                    break;
                case EXTERNAL_MONITOR:
                    result = "EXTERNAL_MONITOR";
                    break;
                default:
                    result = "UNKNOWN";
                    break;
            }
            return result;
        }
    }

    public static class HW_VARIANT_DSP {
        public static final int DSP_NONE = 0;
        public static final int MERCURY_DMB_RADION_D = 1;
        public static final int MERCURY_DAB_RADION_D = 2;
        public static final int MERCURY_HD = 3;
        public static final int MERCURY_DRM = 4;
        public static final int MERCURY = 5;
        public static final int TITAN = 6;
        public static final int D5 = 7;

        public static String toString(int type) {
            String result = null;

            switch (type) {
                case DSP_NONE:
                    result = "DSP_NONE";
                    break;
                case MERCURY_DMB_RADION_D:
                    result = "MERCURY_DMB_RADION_D";
                    break;
                case MERCURY_DAB_RADION_D:
                    result = "MERCURY_DAB_RADION_D";
                    break;
                case MERCURY_HD:
                    result = "MERCURY_HD";
                    break;
                case MERCURY_DRM:
                    result = "MERCURY_DRM";
                    break;
                case MERCURY:
                    result = "MERCURY";
                    break;
                case TITAN:
                    result = "TITAN";
                    break;
                case D5:
                    result = "D5";
                    break;
                default:
                    result = "UNKNOWN";
                    break;
            }
            return result;
        }
    }

    public static class HW_VARIANT_SATELLITE {
        public static final int NONE = 0;
        public static final int SXM_CAN_OR_ISDB_T_1_SEG = 1;
        public static final int SXM_USA_ISDB_T_FULL_SEG = 2;
        public static final int SXM_CAN_ONLY = 3;
        public static final int SXM_USA_ONLY = 4;
        public static final int ISDB_T_1_SEG_ONLY = 5;
        public static final int ISDB_T_FULL_SEG_ONLY = 6;

        public static String toString(int type) {
            String result = null;

            switch (type) {
                case NONE:
                    result = "NONE";
                    break;
                case SXM_CAN_OR_ISDB_T_1_SEG:
                    result = "SXM_CAN_OR_ISDB_T_1_SEG";
                    break;
                case SXM_USA_ISDB_T_FULL_SEG:
                    result = "SXM_USA_ISDB_T_FULL_SEG";
                    break;
                case SXM_CAN_ONLY:
                    result = "SXM_CAN_ONLY";
                    break;
                case SXM_USA_ONLY:
                    result = "SXM_USA_ONLY";
                    break;
                case ISDB_T_1_SEG_ONLY:
                    result = "ISDB_T_1_SEG_ONLY";
                    break;
                case ISDB_T_FULL_SEG_ONLY:
                    result = "ISDB_T_FULL_SEG_ONLY";
                    break;
                default:
                    result = "UNKNOWN";
                    break;
            }
            return result;
        }
    }

    /**
     * Unlike the other holders, toString here returns 4G and 5G rather than the constant names
     * MODEM_4G and MODEM_5G.
     */
    public static class HW_VARIANT_MODEM {
        public static final int NONE = 0;
        public static final int MODEM_4G = 1;
        public static final int MODEM_5G = 2;
        public static final int TAXI = 3;

        public static String toString(int type) {
            String result = null;

            switch (type) {
                case NONE:
                    result = "NONE";
                    break;
                case MODEM_4G:
                    result = "4G";
                    break;
                case MODEM_5G:
                    result = "5G";
                    break;
                case TAXI:
                    result = "TAXI";
                    break;
                default:
                    result = "UNKNOWN";
                    break;
            }
            return result;
        }
    }

    /**
     * Minimum device version packet length, covering bytes 0 to 29; the four prefix bytes at 30 to
     * 33 are optional and are read only when present.
     */
    private static final int VERSION_PACKET_SIZE = 30;

    private static final int SYSTEM_HW_MAINB_VER_INDEX = 0;
    private static final int SYSTEM_HW_CPUB_VER_INDEX = 1;
    private static final int SYSTEM_MICOM_SW_VER_INDEX = 5;
    private static final int SYSTEM_MICOM_SW_BUILDDATE_INDEX = 7;
    private static final int SYSTEM_MICOM_SW_BUILDDATE_LENGTH = 11;
    /**
     * The CAN and BCAN database versions take four bytes each, at 18 to 21 and 22 to 25. The
     * external amp software and tuning versions take two bytes each, at 26 to 27 and 28 to 29.
     */
    private static final int SYSTEM_CAN_DB_VER_INDEX = 18;
    private static final int SYSTEM_CAN_DB_VER_LENGTH = 4;
    private static final int SYSTEM_BCAN_DB_VER_INDEX = 22;
    private static final int SYSTEM_BCAN_DB_VER_LENGTH = 4;
    private static final int SYSTEM_EXT_AMP_SW_VER_INDEX = 26;
    private static final int SYSTEM_EXT_AMP_TUNING_VER_INDEX = 28;
    private static final int SYSTEM_MICOM_SW_VER_PREFIX_INDEX = 30;

    /**
     * Entry n has its low n bits set, so bit lengths 0 to 8 are valid; a larger length throws
     * ArrayIndexOutOfBoundsException in both EOL methods.
     */
    private static final int[] EOL_DATA_BITMASK =
        {0x0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, 0xFF};

    /**
     * Extracts mBitLength bits that start at bit mBitStartIndex of one EOL byte. The signed byte
     * is shifted arithmetically, and the & 0xff plus the mask drop the copied sign bits as long as
     * start plus length is at most 8. Example: value 0xB4 (1011 0100), start 2, length 3 gives
     * shifted 0xED and mask 0x7, so the result is 5, the bits 101 at positions 2 to 4.
     */
    public static int parseEOLVariant(byte value, VariantInfo.EOLParseInfo parseInfo) {
        int bitStartIndex = parseInfo.mBitStartIndex;
        int bitLength = parseInfo.mBitLength;
        Log.d("VariantService", "[VariantParser] value: " + String.format("%02x", value) +
                " bitStartIndex: " + bitStartIndex + " bitLength: " + bitLength);

        int shifted = (value >> bitStartIndex) & 0xff;
        int mask = EOL_DATA_BITMASK[bitLength];
        Log.d("VariantService", "[VariantParser]shifted: 0x" + String.format("%02x", shifted) + " mask: 0x" + String.format("%02x", mask));

        int variant = shifted & mask;
        Log.d("VariantService", "[VariantParser]variant: 0x" + String.format("%02x", variant));

        return variant;
    }

    /**
     * Writes newValue into the field that parseEOLVariant reads and leaves the other bits of value
     * unchanged. newValue is shifted but not masked, so it must fit in mBitLength bits, or its
     * extra bits are ORed into the neighbouring field. Example: value 0xB4, newValue 2, start 2,
     * length 3: the shifted mask 0x1C clears value to 0xA0, 2 << 2 is 0x08, and the result 0xA8
     * reads back as 2.
     */
    public static byte encodeEOLVariant(byte value, byte newValue, VariantInfo.EOLParseInfo parseInfo) {
        int bitStartIndex = parseInfo.mBitStartIndex;
        int bitLength = parseInfo.mBitLength;

        int mask = EOL_DATA_BITMASK[bitLength];
        int shiftedMask = mask << bitStartIndex;

        // set old value to zero in the slot defined by the shifted mask
        byte encoded = (byte)(value & ~shiftedMask);

        // shift new value and set into slot defined by the shifted mask
        encoded = (byte)(encoded | newValue << bitStartIndex);

        return encoded;
    }

    /**
     * Returns a fresh map with six names, one for each byte at indices 8 to 13, so callers may
     * change it freely.
     */
    public static Map<String, String> parseHWVariant(byte[] data) {
        Map<String, String> hwVariantMap;

        if (data == null || data.length < VARIANT_PACKET_SIZE) {
            Log.e("VariantService", "[VariantParser]wrong variant coding packet data");
            return null;
        }

        hwVariantMap = new HashMap<String, String>();

        int amp = data[HW_VARIANT_AMP_INDEX];
        hwVariantMap.put("MICOM_HW_AMP", HW_VARIANT_AMP.toString(amp));

        int key = data[HW_VARIANT_KEY_INDEX];
        hwVariantMap.put("MICOM_HW_KEY", HW_VARIANT_KEY.toString(key));

        int monitor = data[HW_VARIANT_MONITOR_INDEX];
        hwVariantMap.put("MICOM_HW_MONITOR", HW_VARIANT_MONITOR.toString(monitor));

        int dsp = data[HW_VARIANT_DSP_INDEX];
        hwVariantMap.put("MICOM_HW_DSP", HW_VARIANT_DSP.toString(dsp));

        int satellite = data[HW_VARIANT_SATELLITE_INDEX];
        hwVariantMap.put("MICOM_HW_SATELLITE", HW_VARIANT_SATELLITE.toString(satellite));

        int modem = data[HW_VARIANT_MODEM_INDEX];
        hwVariantMap.put("MICOM_HW_MODEM", HW_VARIANT_MODEM.toString(modem));

        return hwVariantMap;
    }

    /**
     * SYSTEM_MICOM_SW_BUILDDATE is missing from the result when the date text fails to parse, and
     * SYSTEM_MICOM_SW_VER_PREFIX appears only for packets of 34 bytes or more. Every other key is
     * always present.
     */
    public static Map<String, String> parseDeviceVersion(byte[] data) {
        Map<String, String> versionMap;
        String canDBVer;
        String bcanDBVer;
        String extAmpSWVer;
        String extAmpTuningVer;
        String micomSWBuildDate;
        String micomPrefix;

        if (data == null || data.length < VERSION_PACKET_SIZE) {
            Log.e("VariantService", "[VariantParser]wrong device version packet data");
            return null;
        }

        versionMap = new HashMap<String, String>();

        // Board versions are single signed bytes printed in decimal, so 0x05 gives 5 and 0xFF
        // gives -1.
        int mainBVer = data[SYSTEM_HW_MAINB_VER_INDEX];
        versionMap.put("SYSTEM_HW_MAINB_VER", Integer.toString(mainBVer));

        int cpuBVer = data[SYSTEM_HW_CPUB_VER_INDEX];
        versionMap.put("SYSTEM_HW_CPUB_VER", Integer.toString(cpuBVer));

        // Micom SW ver starts at index 5
        int cpuSWVer = ((data[SYSTEM_MICOM_SW_VER_INDEX] & 0xff) << 8) |
            (data[SYSTEM_MICOM_SW_VER_INDEX + 1] & 0xff);
        // Bytes 5 and 6 form an unsigned big-endian number, zero-padded to at least three digits:
        // 0x00 0x2A gives 042, and 0x01 0x02 gives 258.
        versionMap.put("SYSTEM_MICOM_SW_VER", String.format("%03d", cpuSWVer));

        // A null date skips the key, so containsKey stays false instead of the map holding a null
        // value.
        micomSWBuildDate = parseMicomSWBuildDate(data);
        if (micomSWBuildDate != null)
            versionMap.put("SYSTEM_MICOM_SW_BUILDDATE", micomSWBuildDate);

        // Each database version comes out as four lowercase hex pairs joined by dots, for example
        // 01.23.0a.ff.
        canDBVer = parseCanDBVersion(data, SYSTEM_CAN_DB_VER_INDEX, SYSTEM_CAN_DB_VER_LENGTH);
        versionMap.put("SYSTEM_CAN_DB_VER", canDBVer);

        bcanDBVer = parseCanDBVersion(data, SYSTEM_BCAN_DB_VER_INDEX, SYSTEM_BCAN_DB_VER_LENGTH);
        versionMap.put("SYSTEM_BCAN_DB_VER", bcanDBVer);

        // Hex formatting of a Byte prints its unsigned value, so bytes 0x1A and 0xFF give 1a.ff.
        // The tuning version below works the same way with a leading T, for example T01.02.
        extAmpSWVer = String.format("%02x", data[SYSTEM_EXT_AMP_SW_VER_INDEX]) + "." +
            String.format("%02x", data[SYSTEM_EXT_AMP_SW_VER_INDEX + 1]);
        versionMap.put("SYSTEM_EXT_AMP_SW_VER", extAmpSWVer);

        extAmpTuningVer = "T" + String.format("%02x", data[SYSTEM_EXT_AMP_TUNING_VER_INDEX]) + "." +
            String.format("%02x", data[SYSTEM_EXT_AMP_TUNING_VER_INDEX + 1]);
        versionMap.put("SYSTEM_EXT_AMP_TUNING_VER", extAmpTuningVer);

        // The prefix lies past VERSION_PACKET_SIZE, so it is only read when present
        if (data.length >= SYSTEM_MICOM_SW_VER_PREFIX_INDEX + 4) {
            // Bytes 30 and 31 print as signed decimals and bytes 32 and 33 as uppercase hex with
            // no padding, all run together: 1, 2, 0x0A, 0x1F give 12A1F.
            micomPrefix = Integer.toString(data[SYSTEM_MICOM_SW_VER_PREFIX_INDEX]) +
                Integer.toString(data[SYSTEM_MICOM_SW_VER_PREFIX_INDEX + 1]) +
                String.format("%01X", data[SYSTEM_MICOM_SW_VER_PREFIX_INDEX + 2]) +
                String.format("%01X", data[SYSTEM_MICOM_SW_VER_PREFIX_INDEX + 3]);
            versionMap.put("SYSTEM_MICOM_SW_VER_PREFIX", micomPrefix);
        }

        return versionMap;
    }

    /**
     * Reads the 11 date bytes at 7 to 17 as characters, one byte per char. Locale.US lets English
     * month abbreviations such as Sep parse whatever the device language is.
     */
    private static String parseMicomSWBuildDate(byte[] data) {
        int start = SYSTEM_MICOM_SW_BUILDDATE_INDEX;
        int end = SYSTEM_MICOM_SW_BUILDDATE_INDEX + SYSTEM_MICOM_SW_BUILDDATE_LENGTH;
        StringBuilder micomSWBuildDate = new StringBuilder();
        final String OLD_FORMAT = "MMM dd yyyy";
        final String NEW_FORMAT = "yyyyMMdd";
        String micomSWBuildDateStr = null;
        String convertedMicomSWBuildDateStr = null;

        // Micom build data is for example "Sep 12 2023"
        for (int i=start; i<end; i++)  {
            micomSWBuildDate.append(Character.toString((char)data[i]));
        }
        micomSWBuildDateStr = micomSWBuildDate.toString();
        Log.d("VariantService", "[VariantParser]Micom SW build date: " + micomSWBuildDateStr);

        // Returns a parsed date in the form 20230912
        // If unparseable, returns null
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
            Date d1 = sdf.parse(micomSWBuildDateStr);
            // Reusing the formatter after parsing switches only its pattern, so the parsed Date is
            // printed in the new form.
            sdf.applyPattern(NEW_FORMAT);
            convertedMicomSWBuildDateStr = sdf.format(d1);
        } catch (ParseException e) {
            Log.e("VariantService", "[VariantParser]Invalid micom sw build date: " + micomSWBuildDateStr);
        }

        Log.d("VariantService", "[VariantParser]Converted Micom SW build date: " + convertedMicomSWBuildDateStr);

        return convertedMicomSWBuildDateStr;
    }


    /**
     * Prints length bytes from index as two-digit lowercase hex, each followed by a dot, then
     * drops the final dot. length must be at least 1; with 0 the builder is empty and substring(0,
     * -1) throws StringIndexOutOfBoundsException.
     */
    private static String parseCanDBVersion(byte[] data, int index, int length) {
        int start = index;
        int end = index + length;
        StringBuilder canDBVer = new StringBuilder();

        for (int i=start; i<end; i++) {
            canDBVer.append(String.format("%02x", data[i]));
            canDBVer.append(".");
        }
        // remove trailing . character
        return canDBVer.substring(0, canDBVer.length()-1);
    }

    // HWVariant message ID ends at index 46
    // Part number is a string starting at index 32 (HW_VARIANT_PARTNUMBER_INDEX)
    public static String parsePartNumber(byte[] data) {
        // Stops at the first space in the 14-byte field, or keeps all 14 bytes when there is no
        // space. A leading space gives an empty string. A part number therefore cannot contain a
        // space, and the padding written by encodePartNumber ends it.
        StringBuilder partNumber;

        if (data == null || data.length < VARIANT_PACKET_SIZE) {
            Log.e("VariantService", "[VariantParser]wrong variant coding packet data");
            return null;
        }

        partNumber = new StringBuilder();

        // start at index HW_VARIANT_PARTNUMBER_INDEX
        for (int i=HW_VARIANT_PARTNUMBER_INDEX;
            i<(HW_VARIANT_PARTNUMBER_INDEX + HW_VARIANT_PARTNUMBER_LENGTH); i++)  {

            if (data[i] == ' ')
                break;
            else
                partNumber.append(Character.toString((char)data[i]));
        }

        return partNumber.toString();
    }

    /**
     * Returns a copy of data whose bytes 32 to 45 hold the part number, cut to 14 bytes when
     * longer and padded with spaces when shorter. There is no length check here, so data needs at
     * least 46 bytes or Arrays.fill throws, and a null data or partNumber throws
     * NullPointerException.
     */
    public static byte[] encodePartNumber(byte[] data, String partNumber) {
        byte oldData[] = data.clone();
        final byte SPACE = 0x20;
        // Characters outside US-ASCII become the charset's substitute byte, '?'.
        byte[] partNumberBytes = partNumber.getBytes(StandardCharsets.US_ASCII);

        // Blanking the whole field first clears any longer part number already there: writing AB
        // over ABCDEF leaves AB and twelve spaces, which parsePartNumber reads back as AB.
        Arrays.fill(oldData, HW_VARIANT_PARTNUMBER_INDEX,
                HW_VARIANT_PARTNUMBER_INDEX + HW_VARIANT_PARTNUMBER_LENGTH, SPACE);

        for (int i=0; i<Math.min(partNumberBytes.length, HW_VARIANT_PARTNUMBER_LENGTH); i++) {
            oldData[HW_VARIANT_PARTNUMBER_INDEX+i] = partNumberBytes[i];
        }
        return oldData;
    }
}
