/*
 * Keeps the unit's variant settings (EOL, RVMEOL, SW, HW and version strings) in one string map,
 * loads and saves it through VariantStore, and serves it over a binder. On start it reads the
 * saved map or rebuilds it from defaults, hardware values and a default part number, derives
 * version strings and writes property files. Handler messages then ask the Micom link for its
 * coding and version packets. Incoming packets update EOL and HW values and may switch the part
 * number. Binder setters change values, then schedule a delayed map write and a delayed push of
 * the edited packet back to Micom; those three messages are debounced by removing pending copies
 * before resending.
 */
package com.drarilix.variant;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.os.SystemProperties;
import android.util.Log;

import com.drarilix.server.DrarilixSystemService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import drarilix.variant.IVariantManager;

/**
 * System service that owns mVariantInfoMap; the two package-private packet callbacks and the
 * binder stub below both read and write it, while timed work runs on mHandler.
 */
public class DrarilixVariantService extends DrarilixSystemService {
    public static final String TAG = "VariantService";
    /**
     * True on userdebug or eng builds; in this class it only decides whether the test automation
     * receiver is created.
     */
    public static final boolean DBG = Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng");

    private final Context mContext;
    /**
     * Created in onStart; onBootPhase, the packet callbacks and the binder setters all post to it,
     * so they rely on onStart having run first.
     */
    private Handler mHandler;
    /**
     * Stays null until onStart, after the map is initialized; the handler messages that talk to
     * Micom dereference it.
     */
    private MicomCommunicationManager mMicomManager = null;

    // default values
    private Map<String, VariantInfo> mDefaultEOLVariant = null;
    /**
     * Default EOL and RVMEOL entries from VariantStore, each with its candidate strings and, for
     * packet-coded keys, parse info naming the byte and bits it occupies.
     */
    private Map<String, VariantInfo> mDefaultSWVariant = null;
    /**
     * Ordered keys reported by getVariantKeys and dump; filled once by initialize, and PARTNUMBER
     * is not among them.
     */
    private List<String> mVariantKeyList = new ArrayList<String>();
    /**
     * Subset of keys whose defaults are marked settable; setVariantValue accepts only these, plus
     * PARTNUMBER on its own path.
     */
    private List<String> mSettableVariantKeyList = new ArrayList<String>();

    /**
     * Known part numbers mapped to their car code, general region and N mode; a part number
     * outside this map is never applied.
     */
    private Map<String, PartNumberInfo> mPartNumberList = null;

    // updatable values
    private byte[] mVariantCodingPacket = null;

    /**
     * Applied only when the saved map could not be read and it holds no PARTNUMBER entry.
     */
    private static final String DEFAULT_PARTNUMBER = "96560SW000";

    // all variants are saved in same location
    private Map<String, String> mVariantInfoMap = new HashMap<String, String>();
    /**
     * Only setVariant and getVariant take this lock; the populate methods, partNumberExist,
     * getVariantCandidates and the handler's map write use mVariantInfoMap directly.
     */
    private final Object mVariantLock = new Object();

    /**
     * Marker directory: checkVariantChangedState reads and removes it at start, and applying a new
     * part number creates it, so it carries one fact across a restart.
     */
    private static final String VARIANT_CHANGED_PATH = "/data/misc/variants/changed";
    /**
     * Set once at start from the marker; isVariantChanged reports it, and while it is false every
     * valid part number from a packet is reapplied even if unchanged.
     */
    private boolean mVariantChanged = false;

    /**
     * EOL keys changed through the binder but not yet encoded into the coding packet;
     * updateEolVariantsToMicom drains it after a send.
     */
    private Set<String> mEOLVariantChangedState = new HashSet<String>();

    /**
     * Target of the binder's onShellCommand.
     */
    private VariantShellCommand mShellCommand;
    /**
     * Only created on debug builds.
     */
    private VariantTestAutomationReceiver mVariantTestAutomationReceiver;

    /**
     * Only stores the context; handler, binder, map and Micom link are all set up in onStart.
     */
    public DrarilixVariantService(final Context ctx) {
        super(ctx);

        mContext = ctx;

        Log.d(TAG,"DrarilixVariantService constructor");
    }

    @Override
    public String getFeatureDeclaration() {
        return "com.drarilix.variant";
    }

    @Override
    public void onBootPhase(int phase) {
        // The device version request is held until boot completes and then posted 100 ms later.
        if (phase == PHASE_BOOT_COMPLETED) {
            mHandler.sendEmptyMessageDelayed(MSG_REQUEST_DEVICE_VERSION, DELAY_SEND_MESSAGE);
        }
    }

    /**
     * Locked write and read pair that most code uses to reach the shared map.
     */
    private void setVariant(final String key, final String value) {
        synchronized (mVariantLock) {
            mVariantInfoMap.put(key, value);
        }
    }

    private String getVariant(final String key) {
        synchronized (mVariantLock) {
            return mVariantInfoMap.get(key);
        }
    }

    /**
     * Decodes every EOL key that has parse info from one byte of the packet, then applies HW
     * values and a possible part number, then keeps a copy of the packet for later edits. The
     * packet must be long enough for every mByteIndex, or the byte lookup throws.
     */
    void onVariantPacketReceived(final byte[] packet) {
        // update eol value
        Map<String, VariantInfo.EOLParseInfo> map = getEOLParseInfoMap();
        map.forEach((key, parseInfo) -> {
            // get variant value against packet
            byte b = packet[parseInfo.mByteIndex];
            // The parsed number is an index into the key's candidates, e.g. candidates of three
            // strings and a parsed 1 give the second string, while a parsed 3 is logged as invalid
            // and the stored value stays.
            int variant = VariantParser.parseEOLVariant(b, parseInfo);

            VariantInfo variantInfo = mDefaultEOLVariant.get(key);
            if (variant < variantInfo.getCandidates().length) {
                Log.d(TAG, "onVariantPacketReceived - " + key + ": " + variantInfo.getCandidates()[variant]);

                // Check if EOL value has changed
                String oldValue = getVariant(key);
                String newValue = variantInfo.getCandidates()[variant];
                if (newValue.equals(oldValue)) {
                    // Returning inside the forEach lambda skips only this key; an unchanged value
                    // schedules no write.
                    return;
                }

                // put candidate string into map
                setVariant(key, variantInfo.getCandidates()[variant]);

                // Bursts of changed keys collapse into one map write a second after the last
                // change.
                registerMasterVariantMapWriting();
            } else {
                Log.w(TAG, "onVariantPacketReceived - Invalid value for " + key + ": " + variant);
            }
        });

        // Overwrite HW variants parsed from Micom
        Map<String, String> hwMap = VariantParser.parseHWVariant(packet);
        if (hwMap != null) {
            hwMap.forEach((key, value) -> {
                setVariant(key, value);
            });
        }

        // get partnumber from eol packet, in case of initialization
        String partNumber = VariantParser.parsePartNumber(packet);
        // A null part number or one missing from mPartNumberList leaves the current part number
        // and its derived values alone.
        if (partNumber != null && mPartNumberList.containsKey(partNumber)) {
            Log.d(TAG, "Received PartNumber: " + partNumber);

            String oldPartNumber = getVariant("PARTNUMBER");
            // write partnumber and regenerate variants if partnumber changed
            if (!oldPartNumber.equals(partNumber) || !mVariantChanged) {
                setVariant("PARTNUMBER", partNumber);

                // Order matters: SW defaults are reset first, then the part number sets car code,
                // region, target region and N mode, then versions, property files and one-binary
                // features are rebuilt on top; resetting defaults last would undo the derived
                // values.
                populateDefaultSWVariants();
                makePartNumberVariants();
                updateVariantsByPartNumber();

                // Save new map
                registerMasterVariantMapWriting();

                // mark variants as changed
                createVariantChangedDir();
            }
        }

        // Save received packet
        mVariantCodingPacket = packet.clone();

        // The copy saved above lets later EOL and part number pushes edit the service's own array;
        // completion is reported to Micom 100 ms after processing.
        mHandler.sendEmptyMessageDelayed(MSG_SEND_VARIANT_CODE_COMPLETE, DELAY_SEND_MESSAGE);
    }

    /**
     * Stores the parsed version fields and rebuilds the Micom full version string; it schedules no
     * map write itself.
     */
    void onVersionPacketReceived(final byte[] packet) {
        Log.d(TAG, "onVersionPacketReceived");

        Map<String, String> versionMap = VariantParser.parseDeviceVersion(packet);
        if (versionMap != null) {
            versionMap.forEach((key, value) -> {
                setVariant(key, value);
            });
        }

        // Needs SYSTEM_MICOM_SW_BUILDDATE to be present and at least two characters, since the
        // builder cuts its first two characters.
        makeSystemVersionMicom();
    }

    @Override
    public void onStart() {
        // Handler(Callback) binds to the Looper of the thread running onStart, so every message
        // below is handled on that thread.
        mHandler = new Handler(mHandlerCallback);
        // The binder is published before initialize fills the key lists and the map.
        publishBinderService("mobisvariant", mService);

        Log.d(TAG, "DrarilixVariantService on start");

        // Reads and removes the marker before any packet can recreate it, so mVariantChanged
        // reflects only the previous run.
        checkVariantChangedState();

        initialize();

        mMicomManager = new MicomCommunicationManager(this);

        // The coding packet request goes out 100 ms after start.
        mHandler.sendEmptyMessageDelayed(MSG_REQUEST_VARIANT_CODE, DELAY_SEND_MESSAGE);

        mShellCommand = new VariantShellCommand(mContext);
        // Test automation receiver only on debug builds.
        if (DBG) {
            mVariantTestAutomationReceiver = new VariantTestAutomationReceiver(mContext);
        }
    }

    /**
     * Loads defaults and key lists, then the saved map; when that read fails the map is rebuilt
     * from EOL defaults, HW files and the default part number. A changed SW checksum also forces a
     * rebuild of SW and part-number values and a save. Version strings and both property outputs
     * are regenerated on every start.
     */
    private void initialize() {
        boolean needSave = false;

        // make default values of EOL, SW variants
        mDefaultEOLVariant = VariantStore.getDefaultEOLVariant();
        mDefaultSWVariant = VariantStore.getDefaultSWVariant();

        mPartNumberList = VariantStore.getPartNumberList();

        // Key lists are built from the defaults, so they do not depend on whether the saved map
        // loads.
        makeVariantKeyList();
        makeSettableVariantKeyList();

        if (!readVariants()) {
            needSave = true;

            // EOL defaults go in first so HW values and the part number overlay them.
            populateDefaultEOLVariants();

            readHWVariants();

            // use default partnumber if there is none
            if (!partNumberExist()) {
                setVariant("PARTNUMBER", DEFAULT_PARTNUMBER);
            }

            // Need to regenerate system version
            populateSWVersionInfo();
        }

        // Update changed SW variants if necessary
        if (isSWFeatureChanged()) {
            needSave = true;

            // Storing the new checksum keeps the next start from seeing the same change again.
            VariantStore.writeSWVariantChecksum();
        }

        // Update EOL variants if necessary, currently not updated in initialize phase
        if (isEOLRegionChanged()) {
            // isEOLRegionChanged always returns false, so this branch never sets needSave.
            needSave = true;
        }

        // No map or partnumber
        if (needSave) {
            // SW defaults overwrite any SW values read from the saved map before the part number
            // re-derives car code, regions and N mode.
            populateDefaultSWVariants();
            makePartNumberVariants();

            makeSystemVersionAP();
            makeSystemVersionGPS();
            makeSystemVersionVR();

            // 1. Main SW version update, 2. Use default SW variant, 3. Update partnumber
            try {
                // A failed write is only logged; the map stays in memory and is written again on
                // the next scheduled write.
                VariantStore.writeMasterVariantData(mVariantInfoMap);
            } catch (IOException e) {
                Log.e(TAG, "initialize - Failed to write master variant data: " + e);
            }
        }

        // re-generate version informations to write onebinary directory
        populateSWVersionInfo();
        // Rebuilt on every start from current build properties, so the AP version follows the
        // installed build even when the saved map loaded unchanged.
        makeSystemVersionAP();

        // make onebinary folder
        VariantStore.writeOneBinaryProp(getVariant("EOL.CAR_CODE"), getVariant("EOL.GENERAL_REGION"),
                                    getVariant("SYSTEM_AP_FULL_VER"));
        // Variant properties are rewritten every start from the map as it now stands.
        VariantStore.writeVariantProp(readVariantProperty());
    }

    /**
     * Maps fixed property names to current values; a key missing from the map gives a null value.
     */
    private Map<String, String> readVariantProperty() {
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("ro.product.sw.rxswin", getVariant("SW.RXSWIN"));
        ret.put("ro.product.sw.car_type", getVariant("SW.CAR_TYPE"));
        ret.put("ro.product.sw.target_region", getVariant("SW.TARGET_REGION"));
        ret.put("ro.product.sw.hw_phase_div", getVariant("SW.HW_PHASE_DIV"));
        ret.put("ro.product.sw.feature_dmb", getVariant("SW.FEATURE_DMB"));
        ret.put("ro.product.eol.radio_region", getVariant("EOL.RADIO_REGION"));
        ret.put("ro.product.eol.rds", getVariant("EOL.RDS"));
        ret.put("ro.product.eol.navi", getVariant("EOL.NAVI"));
        ret.put("ro.product.eol.dab", getVariant("EOL.DAB"));
        ret.put("ro.product.eol.amp_type", getVariant("EOL.AMP_TYPE"));
        ret.put("ro.product.eol.car_code", getVariant("EOL.CAR_CODE"));
        ret.put("ro.product.eol.ev_type", getVariant("EOL.EV_TYPE"));
        ret.put("ro.product.eol.special_country", getVariant("EOL.SPECIAL_COUNTRY"));
        ret.put("ro.product.eol.rvm_svm", getVariant("EOL.RVM_SVM"));
        ret.put("ro.product.rvmeol.ev_type", getVariant("RVMEOL.EV_TYPE"));
        ret.put("ro.product.rvmeol.misson_type", getVariant("RVMEOL.MISSION_TYPE"));
        ret.put("ro.product.rvmeol.mdps_type", getVariant("RVMEOL.MDPS_TYPE"));
        ret.put("ro.product.rvmeol.body_type", getVariant("RVMEOL.BODY_TYPE"));
        ret.put("ro.product.rvmeol.model_year", getVariant("RVMEOL.MODEL_YEAR"));
        ret.put("ro.product.rvmeol.region", getVariant("RVMEOL.REGION"));
        ret.put("ro.product.rvmeol.common1", getVariant("RVMEOL.COMMON1"));
        ret.put("ro.product.rvmeol.common2", getVariant("RVMEOL.COMMON2"));
        ret.put("ro.product.rvmeol.common3", getVariant("RVMEOL.COMMON3"));

        return ret;
    }

    /**
     * False when the store reports no usable data or throws IOException; initialize then rebuilds
     * from defaults.
     */
    private boolean readVariants() {
        boolean ret = false;

        try {
            ret = VariantStore.readMasterVariantData(mVariantInfoMap);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read master variant data: " + e);
        }

        return ret;
    }

    /**
     * Each HW value comes back as an int; a negative one leaves that key as it is, and a
     * non-negative one is stored as the single character with that code, e.g. 65 becomes "A".
     */
    private void readHWVariants() {
        // Parse 4ch dse information
        int val = VariantStore.readHwVariant("HW.4CH_DES_INFO");
        if (val >= 0) {
            String hexVal = Character.toString((char) val);
            setVariant("HW.4CH_DES_INFO", hexVal);
        }

        val = VariantStore.readHwVariant("HW.BOARD_INFO");
        if (val >= 0) {
            String hexVal = Character.toString((char) val);
            setVariant("HW.BOARD_INFO", hexVal);
        }

        val = VariantStore.readHwVariant("HW.BT_WIFI_INFO");
        if (val >= 0) {
            String hexVal = Character.toString((char) val);
            setVariant("HW.BT_WIFI_INFO", hexVal);
        }

        val = VariantStore.readHwVariant("HW.DSP_INFO");
        if (val >= 0) {
            String hexVal = Character.toString((char) val);
            setVariant("HW.DSP_INFO", hexVal);
        }

        val = VariantStore.readHwVariant("HW.HF_DSP_INFO");
        if (val >= 0) {
            String hexVal = Character.toString((char) val);
            setVariant("HW.HF_DSP_INFO", hexVal);
        }

        val = VariantStore.readHwVariant("HW.LCD_INFO");
        if (val >= 0) {
            String hexVal = Character.toString((char) val);
            setVariant("HW.LCD_INFO", hexVal);
        }
    }

    /**
     * Checks the map directly, without the lock.
     */
    private boolean partNumberExist() {
        return mVariantInfoMap.containsKey("PARTNUMBER");
    }

    /**
     * Builds prefix.carcode+suffix.region.platform.version.date, e.g. P100, ED, HEV, DOM, a
     * non-SOP build, 009.000 and 20180321 give "P100.ED_H.DOM.0000.009.000.180321". Absent values
     * are appended as "null", but the build date must exist and have at least two characters.
     */
    private void makeSystemVersionAP() {
        StringBuilder strSystemAPFullVer = new StringBuilder();
        String front;
        String last;
        // Version prefix, e.g : P100
        front = getVariant("SYSTEM_VERSION_PREFIX");
        strSystemAPFullVer.append(front);
        strSystemAPFullVer.append(".");

        // Car code : ED , PA. , CA. , AG..
        front = getVariant("EOL.CAR_CODE");
        strSystemAPFullVer.append(front);

        front = makeSystemVersionSubCarCode();
        strSystemAPFullVer.append(front);
        strSystemAPFullVer.append(".");

        // Target region
        front = getVariant("SW.TARGET_REGION");
        strSystemAPFullVer.append(front);
        strSystemAPFullVer.append(".");

        // SystemProperties.get returns an empty string when the property is unset, so such builds
        // take the "0000" branch.
        boolean isSOP = SystemProperties.get("ro.product.sopvariant").equals("SOP");
        if (isSOP) {
            // Platform : 3211
            front = getVariant("SW.PLATFORM");
            strSystemAPFullVer.append(front);
            strSystemAPFullVer.append(".");
        } else {
            // "0000"
            front = "0000";
            strSystemAPFullVer.append(front);
            strSystemAPFullVer.append(".");
        }

        // Main SW version, e.g. 009.000
        front = getVariant("SYSTEM_MAIN_SW_VER");
        strSystemAPFullVer.append(front);
        strSystemAPFullVer.append(".");

        // Target Build date : ex) 20180321
        front = getVariant("SYSTEM_MAIN_SW_BUILDDATE");
        last = front.substring(2);
        strSystemAPFullVer.append(last);

        setVariant("SYSTEM_AP_FULL_VER", strSystemAPFullVer.toString());
    }

    /**
     * Maps EOL.EV_TYPE to a car code suffix; OTHERS and any unlisted value give an empty suffix,
     * and the value must be non-null because a String switch on null throws.
     */
    private String makeSystemVersionSubCarCode() {
        String mLocalevtype = getVariant("EOL.EV_TYPE");
        String mCudcarcode = "";
        // EV HEV PHEV EV FCEV
        switch (mLocalevtype) {
        case "HEV":
            mCudcarcode = "_H";
            break;

        case "PHEV":
            mCudcarcode = "_P";
            break;

        case "EV":
            mCudcarcode = "_E";
            break;

        case "FCEV":
            mCudcarcode = "_F";
            break;

        case "ICE":
            mCudcarcode = "_S";
            break;

        case "OTHERS":
        default:
            mCudcarcode = "";
            break;
        }

        return mCudcarcode;
    }

    /**
     * Nothing here sets SYSTEM_GPS_FULL_VER.
     */
    private void makeSystemVersionGPS() {
        /* Nothing is generated for GPS */
    }

    /**
     * E.g. platform 3211 and region DOM give "3211.VR.DOM.00000_00000"; the last two fields are
     * fixed.
     */
    private void makeSystemVersionVR() {
        StringBuilder mVR_Version = new StringBuilder();
        String front, LOWver;
        // Platform : 3211
        front = getVariant("SW.PLATFORM");
        mVR_Version.append(front);
        mVR_Version.append(".");

        // VR
        LOWver = "VR";
        mVR_Version.append(LOWver);
        mVR_Version.append(".");

        // Target region : DOM
        front = getVariant("SW.TARGET_REGION");
        mVR_Version.append(front);
        mVR_Version.append(".");

        // VR_SW_VER dummy
        front = "00000";
        mVR_Version.append(front);
        mVR_Version.append("_");

        // VR_SW_BUILDDATE dummy
        front = "00000";
        mVR_Version.append(front);

        setVariant("SYSTEM_VR_FULL_VER", mVR_Version.toString());
    }

    private void makeSystemVersionMicom() {
        StringBuilder strMicomFullVer = new StringBuilder();
        String front;

        // ex) P100
        front = getVariant("SYSTEM_MICOM_SW_VER_PREFIX");
        strMicomFullVer.append(front);
        strMicomFullVer.append(".");

        // ex) ED, PA., CA.,AG
        front = getVariant("EOL.CAR_CODE");
        strMicomFullVer.append(front);
        strMicomFullVer.append(".");

        // ex) DOM
        front = getVariant("SW.TARGET_REGION");
        strMicomFullVer.append(front);
        strMicomFullVer.append(".");

        // ex) 00.00.00.01
        front = getVariant("SYSTEM_MICOM_SW_VER");
        strMicomFullVer.append(front);
        strMicomFullVer.append(".");

        // ex) 20180502
        front = getVariant("SYSTEM_MICOM_SW_BUILDDATE");
        strMicomFullVer.append(front.substring(2));

        setVariant("SYSTEM_MICOM_FULL_VER", strMicomFullVer.toString());

    }

    /**
     * Derives car code, general region and N mode from the current part number; an unknown one is
     * logged and changes nothing.
     */
    private void makePartNumberVariants() {
        String partNumber = getVariant("PARTNUMBER");
        PartNumberInfo partNumberInfo = mPartNumberList.get(partNumber);
        if (partNumberInfo == null) {
            Log.e(TAG, "PartNumber is not valid: " + partNumber);
            return;
        }
        String carCode = partNumberInfo.getCarCode();
        String generalRegion = partNumberInfo.getGeneralRegion();
        String nmode = partNumberInfo.getNMode();

        setVariant("EOL.CAR_CODE", carCode);
        setVariant("EOL.GENERAL_REGION", generalRegion);

        String specialCountry = getVariant("EOL.SPECIAL_COUNTRY");
        // A special country other than NONE or RESERVED becomes the target region; with NONE the
        // part number's general region is used, and a missing special country also takes the first
        // branch and stores null.
        if (!"NONE".equals(specialCountry) && !"RESERVED".equals(specialCountry)) {
            setVariant("SW.TARGET_REGION", specialCountry);
        } else {
            // Make EOL_GENERAL_REGION to SW_TARGET_REGION
            setVariant("SW.TARGET_REGION", generalRegion);
        }

        setVariant("EOL.N_MODE", nmode);
    }

    /**
     * Refreshes the four SW version fields from build properties, with fallbacks.
     */
    private void populateSWVersionInfo() {
        setVariant("SYSTEM_VERSION_PREFIX", getPrefix());
        setVariant("SYSTEM_MAIN_SW_BUILDDATE", getMainSwBuildDate());
        setVariant("SYSTEM_MAIN_SW_VER", getMainSWVer());
        setVariant("SYSTEM_BRANCH_NAME", getBranchName());
    }

    /**
     * Uses ro.build.date.system verbatim when set; otherwise reads ro.vendor.build.date.utc as
     * seconds, multiplies by 1000 and formats it as yyyyMMdd in the default time zone, e.g.
     * 1521590400 gives 20180321 in UTC. If that parse fails the time stays -1 ms, which formats as
     * 19691231 in UTC.
     */
    private String getMainSwBuildDate() {
        String buildDateProperty = SystemProperties.get("ro.build.date.system");
        if(buildDateProperty.isEmpty()) {
            long buildTimeInMillisecond = -1;
            try {
                buildTimeInMillisecond = Long.parseLong(SystemProperties.get("ro.vendor.build.date.utc")) * 1000;
                Log.d(TAG, "buildTimeInMillisecond: " + buildTimeInMillisecond);
            }
            catch (NumberFormatException e){
                Log.e(TAG, "could not read SW build date");
            }
            SimpleDateFormat  formatter = new SimpleDateFormat ("yyyyMMdd");
            Calendar calender = Calendar.getInstance();
            calender.setTimeInMillis(buildTimeInMillisecond);
            return formatter.format(calender.getTime());
        }
        return buildDateProperty;

    }

    /**
     * Falls back to "0000" when the prefix property is empty or unset.
     */
    private String getPrefix() {
        String prefixProperty = SystemProperties.get("ro.build.version.prefix");
        if(prefixProperty.isEmpty()) {
            // Fallback prefix
            prefixProperty = "0000";
        }
        return prefixProperty;
    }

    /**
     * Falls back to "000.000" when the version property is empty or unset.
     */
    private String getMainSWVer() {
        String prefixProperty = SystemProperties.get("ro.build.version.maj.min");
        if(prefixProperty.isEmpty()) {
            prefixProperty = "000.000";
        }
        return prefixProperty;
    }

    private String getBranchName() {
        // Hardcoding
        return "m_aos3_release";
    }

    /**
     * Appends, in this order: SW-map keys starting "SW.", SW-map keys starting "EOL.", EOL-map
     * keys starting "EOL.", EOL-map keys starting "RVMEOL.", then the fixed version, Micom HW and
     * HW keys. Order within each group follows map iteration, a key in both maps with the EOL.
     * prefix appears twice, and keys with other prefixes are left out. It appends to the existing
     * list, so it is called once.
     */
    private void makeVariantKeyList() {
        mDefaultSWVariant.forEach((key, varInfo) -> {
            if (key.startsWith("SW.")) {
                mVariantKeyList.add(key);
            }
        });

        mDefaultSWVariant.forEach((key, varInfo) -> {
            if (key.startsWith("EOL.")) {
                mVariantKeyList.add(key);
            }
        });

        mDefaultEOLVariant.forEach((key, varInfo) -> {
            if (key.startsWith("EOL.")) {
                mVariantKeyList.add(key);
            }
        });

        mDefaultEOLVariant.forEach((key, varInfo) -> {
            if (key.startsWith("RVMEOL.")) {
                mVariantKeyList.add(key);
            }
        });

        // Make variant keys
        mVariantKeyList.add("SYSTEM_AP_FULL_VER");
        mVariantKeyList.add("SYSTEM_MICOM_FULL_VER");
        mVariantKeyList.add("SYSTEM_GPS_FULL_VER");
        mVariantKeyList.add("SYSTEM_VR_FULL_VER");
        mVariantKeyList.add("SYSTEM_MAIN_SW_VER");
        mVariantKeyList.add("SYSTEM_MAIN_SW_BUILDDATE");
        mVariantKeyList.add("SYSTEM_VERSION_PREFIX");
        mVariantKeyList.add("SYSTEM_HW_MAINB_VER");
        mVariantKeyList.add("SYSTEM_HW_CPUB_VER");
        mVariantKeyList.add("SYSTEM_MICOM_SW_VER");
        mVariantKeyList.add("SYSTEM_MICOM_SW_BUILDDATE");
        mVariantKeyList.add("SYSTEM_CAN_DB_VER");
        mVariantKeyList.add("SYSTEM_BCAN_DB_VER");
        mVariantKeyList.add("SYSTEM_EXT_AMP_SW_VER");
        mVariantKeyList.add("SYSTEM_EXT_AMP_TUNING_VER");
        mVariantKeyList.add("SYSTEM_MICOM_SW_VER_PREFIX");

        // Micom HW keys
        mVariantKeyList.add("MICOM_HW_AMP");
        mVariantKeyList.add("MICOM_HW_KEY");
        mVariantKeyList.add("MICOM_HW_MONITOR");
        mVariantKeyList.add("MICOM_HW_DSP");
        mVariantKeyList.add("MICOM_HW_SATELLITE");
        mVariantKeyList.add("MICOM_HW_MODEM");

        // Make HW variant keys
        mVariantKeyList.add("HW.4CH_DES_INFO");
        mVariantKeyList.add("HW.BOARD_INFO");
        mVariantKeyList.add("HW.BT_WIFI_INFO");
        mVariantKeyList.add("HW.DSP_INFO");
        mVariantKeyList.add("HW.HF_DSP_INFO");
        mVariantKeyList.add("HW.LCD_INFO");
    }

   /**
    * Same grouping as makeVariantKeyList but only keys marked settable and no fixed keys, so
    * PARTNUMBER is handled separately in setVariantValue.
    */
   private void makeSettableVariantKeyList() {
        mDefaultSWVariant.forEach((key, varInfo) -> {
            if (key.startsWith("SW.") && varInfo.isSettable()) {
                mSettableVariantKeyList.add(key);
            }
        });

        mDefaultSWVariant.forEach((key, varInfo) -> {
            if (key.startsWith("EOL.") && varInfo.isSettable()) {
                mSettableVariantKeyList.add(key);
            }
        });

        mDefaultEOLVariant.forEach((key, varInfo) -> {
            if (key.startsWith("EOL.") && varInfo.isSettable()) {
                mSettableVariantKeyList.add(key);
            }
        });

        mDefaultEOLVariant.forEach((key, varInfo) -> {
            if (key.startsWith("RVMEOL.") && varInfo.isSettable()) {
                mSettableVariantKeyList.add(key);
            }
        });
    }

    /**
     * Builds a new map of only the EOL keys that carry parse info; only these are decoded from or
     * encoded into the coding packet.
     */
    private Map<String, VariantInfo.EOLParseInfo> getEOLParseInfoMap() {
        return mDefaultEOLVariant.entrySet().stream()
                .filter(entry -> entry.getValue().getParseInfo() != null)
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getParseInfo()));
    }

    /**
     * Returns the field itself, not a copy.
     */
    private List<String> getVariantKeyList() {
        return mVariantKeyList;
    }

    private List<String> getSettableVariantKeyList() {
        return mSettableVariantKeyList;
    }

    /**
     * Null when the key is not in the current map. EOL defaults are checked before SW defaults, so
     * a key in both gets EOL candidates; PARTNUMBER lists every known part number, and other
     * present keys such as SYSTEM_AP_FULL_VER give null, which dump prints as Unavailable and
     * setVariantValue rejects.
     */
    private List<String> getVariantCandidates(String key) {
        List<String> list = null;

        if (mVariantInfoMap.containsKey(key)) {
            if (mDefaultEOLVariant.containsKey(key)) {
                VariantInfo v = mDefaultEOLVariant.get(key);
                list = new ArrayList<String>(Arrays.asList(v.getCandidates()));
            } else if (mDefaultSWVariant.containsKey(key)) {
                VariantInfo v = mDefaultSWVariant.get(key);
                list = new ArrayList<String>(Arrays.asList(v.getCandidates()));
            } else if ("PARTNUMBER".equals(key)) {
                list = new ArrayList<String>(mPartNumberList.keySet());
            }
        }

        return list;
    }

    /**
     * True only when a stored checksum exists and the store reports a change; with no stored
     * checksum one is written and false is returned.
     */
    private boolean isSWFeatureChanged() {
        boolean ret = false;

        if (VariantStore.isSWVariantChecksumInMisc()) {
            if (VariantStore.checkSWVariantChanged()) {
                ret = true;
            }
        } else {
            Log.v(TAG, "isSWFeatureChanged - No sw variant checksum exists, write one");
            VariantStore.writeSWVariantChecksum();
        }

        return ret;
    }

    private boolean isEOLRegionChanged() {
        return false;
    }

    /**
     * Replaces the value of every SW default key with its default, directly on the map without the
     * lock.
     */
    private void populateDefaultSWVariants() {
        mDefaultSWVariant.forEach((key, varInfo) -> {
            mVariantInfoMap.put(key, varInfo.getValue());
        });
    }

    /**
     * Same for every EOL default key; used only when the saved map could not be read.
     */
    private void populateDefaultEOLVariants() {
        mDefaultEOLVariant.forEach((key, varInfo) -> {
            mVariantInfoMap.put(key, varInfo.getValue());
        });
    }

    // Write changed EOL variants into the coding packet and send it to Micom
    private void updateEolVariantsToMicom() {
        // The last packet from Micom is the template being edited; with none yet, the changed keys
        // stay recorded and nothing is sent.
        if (mVariantCodingPacket == null) {
            Log.v(TAG, "updateEolVariantsToMicom - Did not receive variant coding data from Micom yet.");
            return;
        }

        Map<String, VariantInfo.EOLParseInfo> map = getEOLParseInfoMap();
        // For each changed key, the position of its current value in the candidates is the code
        // written back, e.g. a value equal to candidates[2] is encoded as 2 into the key's bits of
        // its byte.
        mEOLVariantChangedState.forEach((key) -> {
            VariantInfo.EOLParseInfo parseInfo = map.get(key);
            byte content = mVariantCodingPacket[parseInfo.mByteIndex];

            String currentValue = getVariant(key);
            VariantInfo variantInfo = mDefaultEOLVariant.get(key);
            String[] candidates = variantInfo.getCandidates();
            byte index = 0;
            for (; index < candidates.length && !candidates[index].equals(currentValue); ++index) { }

            if (index < candidates.length) {
                byte modified = VariantParser.encodeEOLVariant(content, index, parseInfo);
                // Decoded only for the log, which shows the old decoded value beside the whole
                // re-encoded byte.
                byte oldVal = (byte)VariantParser.parseEOLVariant(content, parseInfo);
                Log.v(TAG, "updateEolVariantsToMicom - key: " + key + ", old: " + oldVal + ", new: " + modified);

                mVariantCodingPacket[parseInfo.mByteIndex] = modified;
            } else {
                // The byte is left unchanged for a value not found among the candidates.
                Log.e(TAG, "updateEolVariantsToMicom - current value is not in candidates list.");
            }
        });

        // send data to Micom with updated value
        mMicomManager.updateVariantCode(mVariantCodingPacket);

        // Cleared after the send, so the next push re-encodes only keys changed after this one.
        mEOLVariantChangedState.clear();
    }

    /**
     * Writes the current part number into the saved packet, keeps what encodePartNumber returns as
     * the new packet and sends it; with no packet yet it returns without sending.
     */
    private void updatePartNumberToMicom() {
        if (mVariantCodingPacket == null) {
            Log.v(TAG, "updateEolVariantsToMicom - Did not receive variant coding data from Micom yet.");
            return;
        }

        String partNumber = getVariant("PARTNUMBER");
        mVariantCodingPacket = VariantParser.encodePartNumber(mVariantCodingPacket, partNumber);

        // send data to Micom with updated value
        mMicomManager.updateVariantCode(mVariantCodingPacket);
    }

    /**
     * True only if the marker exists as a directory; it is then removed, which File.delete does
     * for a directory only when it is empty.
     */
    private void checkVariantChangedState() {
        File file = new File(VARIANT_CHANGED_PATH);
        mVariantChanged = (file.exists() && file.isDirectory());
        file.delete();
    }

    /**
     * Creates the marker directory; callers ignore the returned result.
     */
    private boolean createVariantChangedDir() {
        File file = new File(VARIANT_CHANGED_PATH);
        if (FileUtils.createDir(file)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds AP and VR versions from the new car code and region, writes the one-binary and
     * variant properties, then overlays SW feature values read from the one-binary directory for
     * that car code and region. The variant properties written here are taken before that overlay.
     */
    private void updateVariantsByPartNumber() {
        makeSystemVersionAP();
        makeSystemVersionGPS();
        makeSystemVersionVR();

        String carCode = getVariant("EOL.CAR_CODE");
        String generalRegion = getVariant("EOL.GENERAL_REGION");
        String apVer = getVariant("SYSTEM_AP_FULL_VER");
        VariantStore.writeOneBinaryProp(carCode, generalRegion, apVer);
        VariantStore.writeVariantProp(readVariantProperty());

        // Read one-binary directory and write into variant map each time partnumber changes
        Map<String, String> varMap = VariantStore.readSwFeatureFromOneBinaryDir(carCode, generalRegion);
        varMap.forEach((key, value) -> {
            setVariant(key, value);
        });
    }

    /**
     * Broadcasts the platform factory reset intent to the "android" package in the foreground with
     * a reason extra, asking the system to wipe the device.
     */
    private void doMainClear() {
        Intent intent = new Intent(Intent.ACTION_FACTORY_RESET);
        intent.setPackage("android");
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra(Intent.EXTRA_REASON, "MainClearConfirm");
        mContext.sendBroadcast(intent);
    }

    /**
     * Removing the pending write first means any series of calls within one second produces a
     * single write of the whole map.
     */
    private void registerMasterVariantMapWriting() {
        mHandler.removeMessages(MSG_WRITE_MASTER_VARIANT_MAP);
        mHandler.sendEmptyMessageDelayed(MSG_WRITE_MASTER_VARIANT_MAP, DELAY_WRITE_MASTER_VARIANT_MAP);
    }

    /**
     * Binder methods run on binder threads and reach the map through the same helpers as the rest
     * of the service.
     */
    private final IBinder mService = new IVariantManager.Stub() {
        @Override
        public List<String> getVariantKeys() {
            return getVariantKeyList();
        }

        @Override
        public String getVariantValue(String key) {
            return getVariant(key);
        }

        @Override
        public List<String> getVariantSettableKey() {
            return getSettableVariantKeyList();
        }

        @Override
        public List<String> getVariantCandidateValue(String key) {
            return getVariantCandidates(key);
        }

        @Override
        public boolean setVariantValue(String key, String value) {
            // Returns true only when the value was accepted; unknown keys, values outside the
            // candidates and an unchanged part number all give false.
            boolean ret = false;

            if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                Log.e(TAG, "setVariantValue - illegal key / value pair received. key: " + key + " value: " + value);
                return false;
            }

            // A settable key accepts only one of its candidate strings; a key absent from the map
            // has null candidates and is rejected.
            if (mSettableVariantKeyList.contains(key)) {
                String prevValue = getVariant(key);

                List<String> candidateList = getVariantCandidates(key);
                if (candidateList != null && candidateList.stream().anyMatch(c -> c.equals(value))) {
                    // An unchanged value is still accepted and rewrites the properties, but
                    // schedules no map write or Micom push.
                    if (prevValue == null || !prevValue.equals(value)) {
                        setVariant(key, value);

                        // Keys from the EOL defaults are also queued and pushed to Micom one
                        // second after the last such change.
                        if (mDefaultEOLVariant.containsKey(key)) {
                            // EOL Variant
                            mEOLVariantChangedState.add(key);
                            mHandler.removeMessages(MSG_UPDATE_EOL_VARIANT_TO_MICOM);
                            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_EOL_VARIANT_TO_MICOM, DELAY_UPDATE_EOL_VARIANT_TO_MICOM);
                        }

                        registerMasterVariantMapWriting();
                    }

                    VariantStore.writeVariantProp(readVariantProperty());
                    ret = true;
                }
            } else {
                // PARTNUMBER is not settable by list; it must be a known part number and differ
                // from the current one.
                if (key.equals("PARTNUMBER")) {
                    // Need to check partnumber validity, whether if new value is in partnumber list
                    if (mPartNumberList.containsKey(value)) {
                        // new partnumber belongs to partnumber list
                        String oldPartNumber = getVariant("PARTNUMBER");
                        if (!oldPartNumber.equals(value)) {
                            // in value has changed, need to update
                            setVariant("PARTNUMBER", value);

                            // Same rebuild order as in onVariantPacketReceived, then save, marker
                            // and properties.
                            populateDefaultSWVariants();
                            makePartNumberVariants();
                            updateVariantsByPartNumber();

                            registerMasterVariantMapWriting();

                            createVariantChangedDir();

                            VariantStore.writeVariantProp(readVariantProperty());

                            // After sending partnumber to micom, main clear need to be done
                            mHandler.removeMessages(MSG_UPDATE_PARTNUMBER_TO_MICOM);
                            // One second later the handler sends the new part number to Micom and
                            // then broadcasts a factory reset.
                            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PARTNUMBER_TO_MICOM, DELAY_UPDATE_PARTNUMBER_TO_MICOM);

                            ret = true;
                        } else {
                            Log.d(TAG, "Same partnumber already set.");
                        }
                    }
                }
            }

            return ret;
        }

        @Override
        public boolean variantContains(String key) {
            // True for any key with a non-null value, including keys not in the key list.
            return getVariant(key) != null;
        }

        @Override
        public boolean isVariantChanged() {
            // Reflects the marker found at start only, not changes made during this run.
            return mVariantChanged;
        }

        @Override
        public void onShellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args, ShellCallback callback, ResultReceiver resultReceiver) {
            // Hands the shell command to VariantShellCommand along with this binder.
            mShellCommand.exec(this, in, out, err, args, callback, resultReceiver);
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            // Prints each listed key with its value and candidates, then PARTNUMBER, which the key
            // list lacks, then the settable keys.
            pw.println("VARIANT MANAGER");

            List<String> list = getVariantKeyList();
            pw.println("Variant Info Map");
            pw.println("Item count: " + list.size());
            list.forEach((key) -> {
                pw.println(key + ": " + getVariant(key));
                pw.println("candidates: ");
                List<String> candidates = getVariantCandidates(key);
                if (candidates != null) {
                    candidates.forEach((value) -> {
                        pw.println("    " + value + ",");
                    });
                } else {
                    pw.println("Unavailable");
                }
            });
            pw.println();

            pw.print("PARTNUMBER: ");
            pw.println(getVariant("PARTNUMBER"));
            pw.println();

            pw.println("Settable keys:");
            list = getSettableVariantKeyList();
            list.forEach((key) -> {
                pw.println("    " + key);
            });

            pw.println();
        }
    };

    /**
     * Delays in milliseconds, as sendEmptyMessageDelayed takes them.
     */
    private static final int DELAY_SEND_MESSAGE = 100;
    private static final int DELAY_WRITE_MASTER_VARIANT_MAP = 1000;
    private static final int DELAY_UPDATE_EOL_VARIANT_TO_MICOM = 1000;
    private static final int DELAY_UPDATE_PARTNUMBER_TO_MICOM = 1000;

    /**
     * Message codes handled only by mHandlerCallback below.
     */
    private static final int MSG_REQUEST_VARIANT_CODE = 1;
    private static final int MSG_REQUEST_VARIANT_CODE_SAVE = 2;
    // Sent after a variant coding packet from Micom has been processed.
    private static final int MSG_SEND_VARIANT_CODE_COMPLETE = 3;
    private static final int MSG_REQUEST_DEVICE_VERSION = 4;
    private static final int MSG_WRITE_MASTER_VARIANT_MAP = 5;
    private static final int MSG_UPDATE_EOL_VARIANT_TO_MICOM = 6;
    private static final int MSG_UPDATE_PARTNUMBER_TO_MICOM = 7;

    /**
     * Returns false, so Handler also calls its own handleMessage, which does nothing for a plain
     * Handler.
     */
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_VARIANT_CODE:
                    Log.v(TAG, "handleMessage - MSG_REQUEST_VARIANT_CODE");
                    mMicomManager.requestVariantCode();
                    break;

                case MSG_SEND_VARIANT_CODE_COMPLETE:
                    Log.v(TAG, "handleMessage - MSG_SEND_VARIANT_CODE_COMPLETE");
                    // Passes 0 as the completion byte.
                    mMicomManager.sendVariantComplete((byte) 00);
                    break;

                case MSG_REQUEST_DEVICE_VERSION:
                    Log.v(TAG, "handleMessage - MSG_REQUEST_DEVICE_VERSION");
                    mMicomManager.requestDeviceVersion();
                    break;

                case MSG_WRITE_MASTER_VARIANT_MAP:
                    Log.v(TAG, "handleMessage - MSG_WRITE_MASTER_VARIANT_MAP");
                    try {
                        // Writes the whole map on the handler thread, without taking mVariantLock.
                        VariantStore.writeMasterVariantData(mVariantInfoMap);
                    } catch (IOException e) {
                        Log.e(TAG, "handleMessage - Failed to write master variant data: " + e);
                    }
                    break;

                case MSG_UPDATE_EOL_VARIANT_TO_MICOM:
                    Log.v(TAG, "handleMessage - MSG_UPDATE_EOL_VARIANT_TO_MICOM");
                    updateEolVariantsToMicom();
                    break;

                case MSG_UPDATE_PARTNUMBER_TO_MICOM:
                    Log.v(TAG, "handleMessage - MSG_UPDATE_PARTNUMBER_TO_MICOM");
                    updatePartNumberToMicom();
                    // The reset broadcast follows even when updatePartNumberToMicom returned early
                    // for lack of a packet.
                    doMainClear();
                    break;

                default:
                    break;
            }

            return false;
        }
    };


}
