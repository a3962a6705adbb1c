/*
 * Exercises the variant service on a simulated head unit: its query commands, setting variants,
 * the packets exchanged with the microcontroller, and the files and system properties it writes at
 * start-up. Coding and version data reach the service as packets injected with the "micom"
 * command. Outgoing messages are checked in the log text that HeadUnit.run returns, and persisted
 * state is checked by reading files under /data/misc/variants and /mnt/oem. One test reboots the
 * head unit to show that a part number change survives the restart. The packet constants are
 * shared with VariantParserTest.
 */
package com.drarilix.variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import drarilix.variant.VariantManager;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class DrarilixVariantServiceTest {
    private static final String CMD = "cmd mobisvariant ";
    // Radio USA, RDS and navi on, EV, RVM, MT, SUV 2026, HW variants, part number 96560SW000.
    static final String CODING_PACKET = "29160004060100000200010504010000000000000000000000000000"
            + "0000000039363536305357303030202020202000";
    /**
     * Version reply injected as microcontroller data; mcuExchange asserts the values expected to
     * be parsed from it.
     */
    static final String VERSION_PACKET = "03020000000180536570203132203230323301020aff0000010201"
            + "0a020001020a0b";

    /**
     * Manager of the booted instance; the reboot test calls getInstance again instead of reusing
     * it.
     */
    private VariantManager mManager;

    @Before
    public void setUp() throws Exception {
        Context context = HeadUnit.boot();
        mManager = VariantManager.getInstance(context);
    }

    @Test
    public void queriesFromTheShellAndTheManager() throws Exception {
        // Shell output puts each key or value on its own line, indented by four spaces, hence the
        // leading spaces in the expected text.
        assertTrue(HeadUnit.run(CMD + "get-variant-keys").contains("    RVMEOL.MODEL_YEAR"));
        assertTrue(HeadUnit.run(CMD + "get-variant-value EOL.AMP_TYPE").contains("    INTERNAL_AMP"));
        assertTrue(HeadUnit.run(CMD + "get-settable-key").contains("    EOL.NAVI"));
        assertTrue(HeadUnit.run(CMD + "get-candidate-value EOL.RVM_SVM").contains("    SVM"));
        assertTrue(HeadUnit.run(CMD + "variant-contains EOL.DAB").contains("returned: true"));
        assertTrue(mManager.getVariantKeys().contains("SYSTEM_AP_FULL_VER"));
        // The manager sees the same data: EOL.CAR_CODE reads ABC but is not settable, PARTNUMBER
        // has two candidate values, and an unknown key is reported as not contained.
        assertEquals("ABC", mManager.getVariantValue("EOL.CAR_CODE"));
        assertFalse(mManager.getVariantSettableKey().contains("EOL.CAR_CODE"));
        assertEquals(2, mManager.getVariantCandidateValue("PARTNUMBER").size());
        assertFalse(mManager.variantContains("EOL.NO_SUCH_KEY"));
    }

    @Test
    public void settingAnEolVariantSavesItAndSendsTheCodingPacket() throws Exception {
        // The coding packet is injected first, because setting an EOL variant re-encodes it and
        // sends it back.
        HeadUnit.run("micom 8A 8102 " + CODING_PACKET);
        // A successful EOL set is saved three ways: as the system property, as the coding packet
        // sent out as func 0103 within a second, and in the JSON data file.
        assertTrue(HeadUnit.run(CMD + "set-variant-value EOL.EV_TYPE HEV").contains("exit 0"));
        assertEquals("HEV", SystemProperties.get("ro.product.eol.ev_type"));
        String sent = HeadUnit.run("wait 1000");
        assertTrue(sent.contains("func 0103 2912"));
        assertTrue(Files.readString(Paths.get("/data/misc/variants/variant_data.json"))
                .contains("\"EOL.EV_TYPE\": \"HEV\""));
    }

    @Test
    public void settingThePartNumberRegeneratesTheVariantsAndResetsTheCar() throws Exception {
        HeadUnit.run("micom 8A 8102 " + CODING_PACKET);
        // Changing the part number regenerates the variants that depend on it, giving general
        // region KOR and DMB switched on.
        assertTrue(mManager.setVariantValue("PARTNUMBER", "96560SW100"));
        assertEquals("KOR", mManager.getVariantValue("EOL.GENERAL_REGION"));
        assertEquals("ON", mManager.getVariantValue("SW.FEATURE_DMB"));
        String sent = HeadUnit.run("wait 1000");
        // The coding packet sent out keeps the first 64 hex digits (32 bytes) of the original and
        // carries the new part number after them.
        assertTrue(sent.contains("func 0103 " + CODING_PACKET.substring(0, 64)
                + "3936353630535731303020202020"));
        Application app = RuntimeEnvironment.getApplication();
        // A factory reset is expected to be the first broadcast, and the model prop file is
        // rewritten for the new region.
        Intent reset = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_FACTORY_RESET, reset.getAction());
        assertTrue(Files.readString(Paths.get("/data/misc/variants/variant_moma.prop"))
                .startsWith("ro.product.product.moma=abc_kr"));

        // After the reboot, isVariantChanged reports true and the new part number is still read,
        // so the change is persisted and not only held in memory.
        HeadUnit.reboot();
        assertTrue(VariantManager.getInstance(app).isVariantChanged());
        assertEquals("96560SW100", VariantManager.getInstance(app).getVariantValue("PARTNUMBER"));
    }

    @Test
    public void refusedSets() throws Exception {
        // A non-settable key exits 1 through the shell, and the manager returns false for the
        // value MAYBE and for this part number; nothing changes, so EOL.DAB stays OFF and
        // isVariantChanged stays false.
        assertTrue(HeadUnit.run(CMD + "set-variant-value EOL.CAR_CODE XYZ").contains("exit 1"));
        assertFalse(mManager.setVariantValue("EOL.DAB", "MAYBE"));
        assertFalse(mManager.setVariantValue("PARTNUMBER", "00000XX000"));
        assertEquals("OFF", mManager.getVariantValue("EOL.DAB"));
        assertFalse(mManager.isVariantChanged());
    }

    @Test
    public void startUpWritesTheDefaultsVersionsAndProperties() throws Exception {
        // Without any coding packet, start-up already provides defaults: the part number, the
        // composed version strings, the model prop file, and variant properties such as the
        // amplifier type, which are also written to variant_prop.prop.
        assertEquals("96560SW000", mManager.getVariantValue("PARTNUMBER"));
        assertEquals("0000.ABC_S.USA.0000.000.000.691231",
                mManager.getVariantValue("SYSTEM_AP_FULL_VER"));
        assertEquals("3211.VR.USA.00000_00000", mManager.getVariantValue("SYSTEM_VR_FULL_VER"));
        assertEquals("ro.product.product.moma=abc_us\nro.build.version.system=0000.ABC_S.USA.0000.000.000.691231",
                Files.readString(Paths.get("/mnt/oem/oem_data/variant_moma.prop")));
        assertTrue(Files.readString(Paths.get("/data/misc/variants/variant_prop.prop"))
                .contains("ro.product.eol.amp_type=INTERNAL_AMP\n"));
        assertEquals("INTERNAL_AMP", SystemProperties.get("ro.product.eol.amp_type"));
        // The checksum file is expected to be exactly 32 characters long.
        assertEquals(32, Files.readString(Paths.get("/data/misc/variants/variant_chksum")).length());
        assertTrue(Files.exists(Paths.get("/data/misc/variants/variant_data.json")));
    }

    @Test
    public void mcuExchange() throws Exception {
        // At boot the service sends func 0102 and func 0104 to the microcontroller within 200 ms,
        // both with empty payloads.
        String boot = HeadUnit.run("wait 200");
        assertTrue(boot.contains("micom: sendMessage 8A->01 type 01 func 0102 \n"));
        assertTrue(boot.contains("micom: sendMessage 8A->01 type 01 func 0104 \n"));
        // The coding reply (8102) makes the service answer with func 010D 00 and fills the EOL,
        // RVM EOL and hardware variants; the version reply (8104) then fills the version values,
        // including the full MICOM version joined from them.
        String answer = HeadUnit.run("micom 8A 8102 " + CODING_PACKET) + HeadUnit.run("wait 100");
        assertTrue(answer.contains("func 010D 00"));
        assertEquals("EV", mManager.getVariantValue("EOL.EV_TYPE"));
        assertEquals("RVM", mManager.getVariantValue("EOL.RVM_SVM"));
        assertEquals("MT", mManager.getVariantValue("RVMEOL.MISSION_TYPE"));
        assertEquals("EXTERNAL_AMP", mManager.getVariantValue("MICOM_HW_AMP"));
        assertEquals("4G", mManager.getVariantValue("MICOM_HW_MODEM"));

        HeadUnit.run("micom 8A 8104 " + VERSION_PACKET);
        assertEquals("384", mManager.getVariantValue("SYSTEM_MICOM_SW_VER"));
        assertEquals("20230912", mManager.getVariantValue("SYSTEM_MICOM_SW_BUILDDATE"));
        assertEquals("01.02.0a.ff", mManager.getVariantValue("SYSTEM_CAN_DB_VER"));
        assertEquals("12AB.ABC.USA.384.230912", mManager.getVariantValue("SYSTEM_MICOM_FULL_VER"));
    }

    @Test
    public void dumpHelpAndErrors() throws Exception {
        String dump = HeadUnit.run("dumpsys mobisvariant");
        assertTrue(dump.contains("PARTNUMBER: 96560SW000"));
        assertTrue(dump.contains("EOL.NAVI: ON"));
        assertTrue(HeadUnit.run(CMD + "help").contains("VariantService commands:"));
        // get-variant-value without a key exits with -1, while an unknown subcommand prints help
        // and exits with 1.
        assertTrue(HeadUnit.run(CMD + "get-variant-value").contains("exit -1"));
        String unknown = HeadUnit.run(CMD + "frobnicate");
        assertTrue(unknown.contains("VariantService commands:") && unknown.contains("exit 1"));
        // The test automation service's dump also lists CMD_GETSUBVERSION.
        assertTrue(HeadUnit.run("dumpsys mobistestautomationservice").contains("CMD_GETSUBVERSION"));
    }
}
