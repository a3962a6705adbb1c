/*
 * Loads and persists device variant configuration on Android. At class load it reads two
 * default-variant JSON arrays and a part-number JSON object from the vendor partition into static
 * maps, which the getters hand out. An MD5 of the software-defaults file is stored under the
 * variants data directory, so checkSWVariantChanged can compare it with a freshly computed digest
 * after writeSWVariantChecksum has saved one. Other methods write property files that also push
 * values into system properties, read and write a flat key/value master JSON, read a feature JSON
 * chosen by car code and region, and read one-byte hardware values from sysfs. Every member is
 * static, and each writer replaces its target file by deleting it and creating it again.
 */
package com.drarilix.variant;

import android.os.FileUtils;
import android.os.SystemProperties;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class VariantStore {
    private static final String DBG_TAG = "VariantStore";

    /**
     * Writable data directory shared by the checksum, prop and master-data files; the file writers
     * except writeMasterVariantData create it on demand before writing.
     */
    public static final String VARIANT_PATH = "/data/misc/variants/";
    private static final String SYSTEM_VARIANT_PATH = "/vendor/etc/variants/";
    private static final String ONE_BINARY_PRODUCT_PATH = "/product/onebin/";
    private static final String MASTER_VARIANT_DATA_PATH = VARIANT_PATH + "variant_data.json";
    private static final String DEFAULT_EOL_VARIANT_PATH = SYSTEM_VARIANT_PATH + "eol_variant_defaults.json";
    private static final String DEFAULT_SW_VARIANT_PATH = SYSTEM_VARIANT_PATH + "sw_variant_defaults.json";
    private static final String PARTNUMBER_LIST_PATH = SYSTEM_VARIANT_PATH + "partnumber_list.json";
    private static final String ONE_BINARY_PROP_PATH = VARIANT_PATH + "variant_moma.prop";
    /**
     * Second target for the moma prop file; writeOneBinaryProp copies the finished file here after
     * writing the primary one.
     */
    private static final String ONE_BINARY_PROP_PATH2 = "/mnt/oem/oem_data/variant_moma.prop";
    private static final String VARIANT_PROP_PATH = VARIANT_PATH + "variant_prop.prop";
    private static final String SW_VARIANT_CHECKSUM = VARIANT_PATH + "variant_chksum";

    /**
     * Sysfs directory of hardware variant nodes; readHwVariant reads only the first byte of each
     * node.
     */
    private static final String HW_VARIANT_BASE_PATH = "/sys/kernel/drarilix_hw_variant/";
    private static final String HW_VARIANT_4CH_DES_PATH = HW_VARIANT_BASE_PATH + "4ch-des";
    private static final String HW_VARIANT_BOARD_PATH = HW_VARIANT_BASE_PATH + "board";
    private static final String HW_VARIANT_BT_WIFI_PATH = HW_VARIANT_BASE_PATH + "bt-wifi";
    private static final String HW_VARIANT_DSP_PATH = HW_VARIANT_BASE_PATH + "dsp";
    private static final String HW_VARIANT_HF_DSP_PATH = HW_VARIANT_BASE_PATH + "hf-dsp";
    private static final String HW_VARIANT_LCD_PATH = HW_VARIANT_BASE_PATH + "lcd";

    /**
     * These start as empty maps so the getters never return null, even when the matching load in
     * the static block fails; a successful load replaces the whole map.
     */
    private static Map<String, VariantInfo> sDEFAULT_EOL_VARIANTS = new HashMap<>();
    private static Map<String, VariantInfo> sDEFAULT_SW_VARIANTS = new HashMap<>();
    private static Map<String, PartNumberInfo> sPARTNUMBER_LIST = new HashMap<>();

    static {
        // Each load has its own try block, so a missing or malformed file leaves only its own map
        // empty and the other loads still run.
        try {
            sDEFAULT_EOL_VARIANTS = readVariantsFromJson(DEFAULT_EOL_VARIANT_PATH);
        } catch (Exception ex) {
            Log.wtf("VariantService", "[" + DBG_TAG + "] Failed to load default variants from file: " + ex);
        }
        try {
            sDEFAULT_SW_VARIANTS = readVariantsFromJson(DEFAULT_SW_VARIANT_PATH);
        } catch (Exception ex) {
            Log.wtf("VariantService", "[" + DBG_TAG + "] Failed to load default variants from file: " + ex);
        }
        try {
            sPARTNUMBER_LIST = readPartNumberList();
        } catch (Exception ex) {
            Log.wtf("VariantService", "[" + DBG_TAG + "] Failed to read part number list: " + ex);
        }
    }

    /**
     * Returns the shared map itself rather than a copy, so any change a caller makes is seen by
     * every other caller.
     */
    static Map<String, VariantInfo> getDefaultEOLVariant() {
        return sDEFAULT_EOL_VARIANTS;
    }

    static Map<String, VariantInfo> getDefaultSWVariant() {
        return sDEFAULT_SW_VARIANTS;
    }

    static Map<String, PartNumberInfo> getPartNumberList() {
        return sPARTNUMBER_LIST;
    }

    /**
     * Returns true only when a saved checksum file exists, the current digest is non-empty, the
     * saved text is non-empty, and the two strings differ. Any missing or unreadable piece is
     * reported as unchanged.
     */
    static boolean checkSWVariantChanged() {
        if (!isSWVariantChecksumInMisc()) {
            return false;
        }
        
        String checksum = getSWVariantChecksum();
        if (checksum == null || checksum.isEmpty()) {
            Log.e("VariantService", "[" + DBG_TAG + "] Failed to get checksum from SW Variants");
            return false;
        }

        // readSWVariantChecksum returns null when the file cannot be opened or read.
        String old = readSWVariantChecksum();
        if (old == null || old.isEmpty()) {
            return false;
        }

        Log.d("VariantService", "[" + DBG_TAG + "] current checksum: " + checksum + " saved checksum: " + old);
        // This is an exact string comparison. The stored file holds the bare hex digest with no
        // newline, as writeSWVariantChecksum writes it, so an identical file compares equal.
        return !old.equals(checksum);
    }

    static boolean isSWVariantChecksumInMisc() {
        File checksum = new File(SW_VARIANT_CHECKSUM);
        return checksum.exists();
    }

    /**
     * Computes the digest of the software-defaults file and stores it as UTF-8 text. Returns false
     * if the digest is null or empty, if the directory step fails, or if any write step throws.
     */
    static boolean writeSWVariantChecksum() {
        boolean res = false;
        OutputStream out = null;
        String checksum = getSWVariantChecksum();
        if (checksum == null || checksum.isEmpty()) {
            return res;
        }
        
        // When this returns false, nothing is written and the method reports false.
        if (FileUtils.createDir(new File(VARIANT_PATH))) {
            try {
                File file = new File(SW_VARIANT_CHECKSUM);
                if (file.exists()) {
                    file.delete();
                }
                out = new FileOutputStream(file);
                byte[] data = checksum.getBytes(StandardCharsets.UTF_8);
                out.write(data);
                out.flush();
                // Syncing forces the bytes to storage before success is reported, so a later boot
                // can read the checksum even after a sudden power loss.
                FileUtils.sync((FileOutputStream)out);
                res = true;
            } catch (Exception ex) {
                Log.e("VariantService", "[" + DBG_TAG + "] Can not write checksum for sw variants: " + ex);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Returns the file contents decoded as UTF-8 with no trimming, or null if the file is missing
     * or unreadable.
     */
    private static String readSWVariantChecksum() {
        InputStream in = null;
        String checksum = null;
        try {
            in = new FileInputStream(SW_VARIANT_CHECKSUM);
            byte[] bytes = in.readAllBytes();
            checksum = new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Log.e("VariantService", "[" + DBG_TAG + "] Can not read checksum from file: " + ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return checksum;
    }

    /**
     * Produces the lowercase hex MD5 of the software-defaults file. A 16-byte digest becomes 32
     * characters. It returns null only if MD5 is unavailable, and an empty string on an I/O error,
     * because the hex is appended only after the whole file has been read.
     */
    private static String getSWVariantChecksum() {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        StringBuilder s = new StringBuilder();
        InputStream in = null;
        try {
            in = new FileInputStream(DEFAULT_SW_VARIANT_PATH);
            int byteCount;
            byte[] bytes = new byte[8192];
            // The loop stops when read returns -1 at end of file.
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] digest = digester.digest();
            for (int i = 0; i < digest.length; i++) {
                // A negative byte is formatted as its unsigned value, so 0x0a gives "0a" and the
                // byte -1 gives "ff". Each byte therefore always yields exactly two digits.
                s.append(String.format("%1$02x", digest[i]));
            }
        } catch (IOException ex) {
            Log.e("VariantService", "[" + DBG_TAG + "] Can not generate checksum for sw variants: " + ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return s.toString();
    }

    /**
     * Builds "<car code in lowercase>_<two-letter region>". For example, car code "ABC" with
     * region "KOR" gives "abc_kr". An unlisted region returns null, and both arguments must be
     * non-null, because lowercasing or switching on null throws.
     */
    private static String getOneBinaryPropCode(String carCode, String region) {
        StringBuilder builder = new StringBuilder();
        // Locale.US keeps the lowercasing the same whatever the device locale is, so letters such
        // as 'I' always map to 'i'.
        builder.append(carCode.toLowerCase(Locale.US));
        builder.append("_");
        switch (region) {
            case "KOR":
                builder.append("kr");
                break;
            case "USA":
                builder.append("us");
                break;
            case "CAN":
                builder.append("ca");
                break;
            case "EUR":
                builder.append("eu");
                break;
            case "RUS":
                builder.append("ru");
                break;
            case "AUS":
                builder.append("au");
                break;
            case "JPN":
                builder.append("jp");
                break;
            case "ISR":
                builder.append("il");
                break;
            case "MES":
                builder.append("me");
                break;
            case "MEX":
                builder.append("mx");
                break;
            case "BRA":
                builder.append("br");
                break;
            case "IDN":
                builder.append("id");
                break;
            case "THI":
                builder.append("th");
                break;
            case "TUR":
                builder.append("tr");
                break;
            case "CHN":
                builder.append("cn");
                break;
            case "GEN":
                builder.append("ir");
                break;
            default:
                Log.e("VariantService", "[" + DBG_TAG + "] not supported region: " + region);
                return null;
        }

        return builder.toString();
    }

    /**
     * Writes the moma prop file, copies it to the second location, then sets the build-version
     * system property. It returns true only if every step succeeds. An exception after the first
     * write leaves that file in place but returns false.
     */
    static boolean writeOneBinaryProp(String carCode, String region, String versionAp) {
        boolean res = false;
        OutputStream out = null;
        String propCode = getOneBinaryPropCode(carCode, region);
        if (propCode == null) {
            return res;
        }

        if (FileUtils.createDir(new File(VARIANT_PATH))) {
            try {
                File file = new File(ONE_BINARY_PROP_PATH);
                if (file.exists()) {
                    file.delete();
                }
                out = new FileOutputStream(file);
                // Produces two "key=value" lines with no trailing newline after the version line.
                String propString = "ro.product.product.moma=" + propCode + "\n" + "ro.build.version.system=" + versionAp;
                Log.v("VariantService", "[" + DBG_TAG + "] prop string: " + propString);
                byte[] data = propString.getBytes(StandardCharsets.UTF_8);
                out.write(data);
                out.flush();
                FileUtils.sync((FileOutputStream)out);
                File temp_file = new File(ONE_BINARY_PROP_PATH2);
                // REPLACE_EXISTING is needed because Files.copy otherwise throws when the target
                // already exists.
                Files.copy(file.toPath(), temp_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                SystemProperties.set("ro.build.version.system", versionAp);

                res = true;
            } catch(Exception ex) {
                Log.e("VariantService", "[" + DBG_TAG + "] Can not write one binary moma prop: " + ex);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Sets each map entry as a system property and writes it as a "key=value" line, in the map's
     * iteration order. A null map returns false before any file is touched.
     */
    static boolean writeVariantProp(Map<String, String> map) {
        boolean res = false;
        OutputStream out = null;
        Log.v("VariantService", "writeVariantProp Start: ");
        if (map == null) {
            return res;
        }

        if (FileUtils.createDir(new File(VARIANT_PATH))) {
            try {
                File file = new File(VARIANT_PROP_PATH);
                if (file.exists()) {
                    file.delete();
                }
                out = new FileOutputStream(file);
                StringBuilder s = new StringBuilder();
                Iterator<Entry<String, String>> entries = map.entrySet().iterator();
                while (entries.hasNext()) {
                    Entry<String, String> next = entries.next();
                    s.append(next.getKey()).append("=").append(next.getValue()).append("\n");
                    // Properties are set inside the loop, before the file is written. If a set
                    // call throws partway, the earlier properties stay applied and the newly
                    // created file stays empty.
                    SystemProperties.set(next.getKey(), next.getValue());
                }
                String propString = s.toString();
                Log.v("VariantService", "prop string: " + propString);
                byte[] data = propString.getBytes(StandardCharsets.UTF_8);
                out.write(data);
                out.flush();
                FileUtils.sync((FileOutputStream)out);

                res = true;
            } catch(Exception ex) {
                Log.e("VariantService", "Can not write Variant prop: " + ex);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Reads the product's sw_feature.json into a new map. Every failure is logged rather than
     * thrown, so the caller gets an empty or partly filled map instead of an exception.
     */
    static Map<String, String> readSwFeatureFromOneBinaryDir(String carCode, String region) {
        Map<String, String> map = new HashMap<>();
        String propCode = getOneBinaryPropCode(carCode, region);

        // For car code "ABC" and region "KOR", this resolves to
        // /product/onebin/abc_kr/sw_feature.json.
        String productPath = ONE_BINARY_PRODUCT_PATH + propCode + "/sw_feature.json";
        try {
            if (!readVariantDataFromJson(productPath, map)) {
                Log.e("VariantService", "[" + DBG_TAG + "] Failed to read sw feature for: " + propCode);
            }
        } catch (Exception ex) {
            Log.e("VariantService", "[" + DBG_TAG + "] Failed to read sw feature: " + ex);
        }
        return map;
    }

    /**
     * A missing file throws FileNotFoundException, which the static block catches, leaving that
     * defaults map empty.
     */
    private static Map<String, VariantInfo> readVariantsFromJson(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readVariantsArray(reader);
        } finally {
            reader.close();
            in.close();
        }
    }

    /**
     * The top-level JSON must be an array of objects. Each entry is stored under its getKey()
     * value, so a later entry with the same key replaces the earlier one.
     */
    private static Map<String, VariantInfo> readVariantsArray(JsonReader reader) throws IOException {
        Map<String, VariantInfo> variants = new HashMap<>();
        reader.beginArray();
        while (reader.hasNext()) {
            VariantInfo variantInfo = readVariantInfo(reader);
            variants.put(variantInfo.getKey(), variantInfo);
        }
        reader.endArray();
        return variants;
    }

    /**
     * Recognises the fields key, value, candidates, settable and parseInfo, and skips any other
     * field. Without a "settable" field the variant is not settable, and without "parseInfo" its
     * parse info is null.
     */
    private static VariantInfo readVariantInfo(JsonReader reader) throws IOException {
        String key = null;
        String value = null;
        boolean isSettable = false;
        List<String> candidates = null;
        VariantInfo.EOLParseInfo parseInfo = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("key")) {
                key = reader.nextString();
            } else if (name.equals("value")) {
                value = reader.nextString();
            } else if (name.equals("candidates") && reader.peek() != JsonToken.NULL) {
                candidates = readCandidatesArray(reader);
            } else if (name.equals("settable")) {
                isSettable = reader.nextBoolean();
            } else if (name.equals("parseInfo")) {
                parseInfo = readEOLParseInfo(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Missing or null candidates become an empty list
        if (candidates == null) {
            candidates = new ArrayList<>();
        }
        return new VariantInfo(key, value, isSettable, candidates.toArray(new String[candidates.size()]), parseInfo);
    }

    /**
     * Returns null unless byteIndex and bitStartIndex are zero or more and bitLength is positive.
     * For example, {"byteIndex":3,"bitStartIndex":0} with no bitLength keeps bitLength at 0 and
     * yields null. No upper bounds are checked here.
     */
    private static VariantInfo.EOLParseInfo readEOLParseInfo(JsonReader reader) throws IOException {
        int byteIndex = -1;
        int bitStartIndex = -1;
        int bitLength = 0;
        VariantInfo.EOLParseInfo parseInfo = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("byteIndex")) {
                byteIndex = reader.nextInt();
            } else if (name.equals("bitStartIndex")) {
                bitStartIndex = reader.nextInt();
            } else if (name.equals("bitLength")) {
                bitLength = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        
        if (byteIndex >= 0 && bitStartIndex >= 0 && bitLength > 0) {
            parseInfo = new VariantInfo.EOLParseInfo(byteIndex, bitStartIndex, bitLength);
        }
        return parseInfo;
    }

    /**
     * Reads a JSON array into a list in order. Each element is read with nextString.
     */
    private static List<String> readCandidatesArray(JsonReader reader) throws IOException {
        List<String> candidates = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            candidates.add(reader.nextString());
        }
        reader.endArray();
        return candidates;
    }

    /**
     * The top-level JSON is an object whose member names are part numbers, each mapped to an
     * object of EOL fields. Entries are stored under getPartNumber(). Exceptions propagate, and
     * the static block catches them.
     */
    static Map<String, PartNumberInfo> readPartNumberList() throws IOException {
        InputStream in = new FileInputStream(PARTNUMBER_LIST_PATH);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        Map<String, PartNumberInfo> map = new HashMap<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                PartNumberInfo info = readPartNumber(reader);
                map.put(info.getPartNumber(), info);
            }
            reader.endObject();
        } finally {
            reader.close();
            in.close();
        }

        return map;
    }

    private static PartNumberInfo readPartNumber(JsonReader reader) throws IOException {
        // Consumes the member name before the nested object, so the caller must call this with the
        // reader positioned at a name.
        String partNumber = reader.nextName();
        String carCode = null;
        String generalRegion = null;
        String nMode = null;

        // Fields that are missing stay null in the resulting info.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("EOL.CAR_CODE")) {
                carCode = reader.nextString();
            } else if (name.equals("EOL.GENERAL_REGION")) {
                generalRegion = reader.nextString();
            } else if (name.equals("EOL.N_MODE")) {
                nMode = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new PartNumberInfo(partNumber, carCode, generalRegion, nMode);
    }

    /**
     * Merges a flat JSON object of string values into the caller's map, overwriting keys already
     * present. It returns false only when the file does not exist. A malformed file throws and can
     * leave the map partly filled.
     */
    private static boolean readVariantDataFromJson(String path, Map<String, String> map) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            Log.d("VariantService", "[" + DBG_TAG + "] File not found: " + path);
            return false;
        }

        InputStream in = new FileInputStream(file);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                String value = reader.nextString();
                map.put(key, value);
            }
            reader.endObject();
        } finally {
            reader.close();
            in.close();
        }

        return true;
    }

    /**
     * Returns false when the master file is absent. Read errors propagate as IOException.
     */
    static boolean readMasterVariantData(Map<String, String> map) throws IOException {
        return readVariantDataFromJson(MASTER_VARIANT_DATA_PATH, map);
    }

    /**
     * Serialises the map as one flat JSON object, replacing the existing file. Unlike the other
     * writers it does not create VARIANT_PATH, so that directory must already exist.
     */
    static void writeMasterVariantData(Map<String, String> map) throws IOException {
        OutputStream out = null;
        File file = new File(MASTER_VARIANT_DATA_PATH);
        if (file.exists()) {
            file.delete();
        }
        out = new FileOutputStream(file);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        
        // A two-space indent makes the file human-readable, and readVariantDataFromJson ignores
        // the whitespace.
        writer.setIndent("  ");
        try {
            writer.beginObject();
            Iterator<Entry<String, String>> entries = map.entrySet().iterator();
            while (entries.hasNext()) {
                Entry<String, String> next = entries.next();
                //TODO: prevent crash when key/value is null
                String key = next.getKey();
                String value = next.getValue();
                writer.name(key).value(value);
            }
            writer.endObject();
            writer.flush();
            // Flushing the writer first moves the buffered JSON into the stream, and sync then
            // forces it to disk before close.
            FileUtils.sync((FileOutputStream)out);
        } finally {
            // Closing the writer before the stream lets it flush any remaining characters first.
            writer.close();
            out.close();
        }
    }

    /**
     * Maps a HW key to its sysfs node and returns the node's first byte. It returns -1 for an
     * unknown key, an unreadable node or an empty file.
     */
    static int readHwVariant(String key) {
        String path = null;
        switch (key) {
            case "HW.BOARD_INFO":
                path = HW_VARIANT_BOARD_PATH;
                break;
            case "HW.BT_WIFI_INFO":
                path = HW_VARIANT_BT_WIFI_PATH;
                break;
            case "HW.DSP_INFO":
                path = HW_VARIANT_DSP_PATH;
                break;
            case "HW.LCD_INFO":
                path = HW_VARIANT_LCD_PATH;
                break;
            case "HW.HF_DSP_INFO":
                path = HW_VARIANT_HF_DSP_PATH;
                break;
            case "HW.4CH_DES_INFO":
                path = HW_VARIANT_4CH_DES_PATH;
                break;
            default:
                Log.e("VariantService", "[" + DBG_TAG + "] Invalid hw variant name: " + key);
                return -1;
        }

        InputStream in = null;
        int offset = -1;
        try {
            in = new FileInputStream(path);
            byte[] bytes = in.readAllBytes();
            if (bytes.length > 0) {
                // The signed byte is widened without masking, so results range from -128 to 127.
                // For example, a first byte of 0x05 gives 5.
                offset = ((int)bytes[0]);
            }
        } catch (Exception ex) {
            Log.e("VariantService", "[" + DBG_TAG + "] Can not read checksum from file: " + ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return offset;
    }
}
