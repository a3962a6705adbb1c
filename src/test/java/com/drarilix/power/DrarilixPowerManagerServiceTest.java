/*
 * Checks the power service registered as "mobispower" through its IDrarilixPower binder, the
 * DrarilixPowerManager client and the "cmd mobispower" shell. Inputs are HeadUnit lines: micom
 * messages, car power states, vehicle property values, shell commands and broadcasts. The text
 * each returns shows micom messages, car properties and power policies set on the car service, and
 * power HAL calls, which the tests match. Power state listeners, optionally completing through
 * finished(), the AV power and display listeners, Settings.Global values and system properties are
 * checked as well, including the policy chosen per OEM power state, AV state and battery level,
 * RTC alarm times and requests made before the car service connects.
 */
package com.drarilix.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.car.Car;
import android.content.Context;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.drarilix.power.manager.OemCarPowerPropertyManager;

import drarilix.power.DrarilixPowerManager;
import drarilix.power.IDrarilixPower;
import drarilix.power.IOEMAvPowerStateListener;
import drarilix.power.IOEMDisplayListener;
import drarilix.power.IOEMPowerStateListener;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class DrarilixPowerManagerServiceTest {
    /**
     * STATE takes an OEM power state number and sets that state directly through the shell.
     */
    private static final String CMD = "cmd mobispower ";
    private static final String STATE = CMD + "set-oem-powerstate-test ";

    private Context mContext;
    private IDrarilixPower mService;
    private DrarilixPowerManager mManager;
    private final List<String> mHeard = new ArrayList<>();

    /**
     * Records "name state" in mHeard and, with finish set, reports completion for that state
     * straight back to the service, so a listener registered with completion does not leave it
     * waiting.
     */
    private IOEMPowerStateListener powerListener(String name, boolean finish) {
        return new IOEMPowerStateListener.Stub() {
            @Override
            public void onPowerStateChanged(int state) throws android.os.RemoteException {
                mHeard.add(name + " " + state);
                if (finish) {
                    mService.finished(state, this, name);
                }
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        mContext = HeadUnit.boot();
        mService = IDrarilixPower.Stub.asInterface(ServiceManager.getService("mobispower"));
        mManager = DrarilixPowerManager.getInstance(mContext);
    }

    /** What the stand-ins printed since the line before. */
    private static String run(String... lines) throws Exception {
        // Joins the returned text of all lines in order, so a single match can cover output from
        // several lines.
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(HeadUnit.run(line));
        }
        return output.toString();
    }

    @Test
    public void startAsksTheMcuAndPhase600ConnectsToTheCarService() throws Exception {
        String boot = HeadUnit.output();
        // Boot alone must already have sent these micom requests and set the policy group and the
        // ADM and system setting properties.
        assertTrue(boot.contains("micom: sendMessage 8B->04 type 01 func 0401 \n"));
        assertTrue(boot.contains("micom: sendMessage 8B->04 type 01 func 0406 \n"));
        assertTrue(boot.contains("car: setPowerPolicyGroup basic_policy_group"));
        assertTrue(boot.contains("car: set PRTC_PWR_ADM_SETTING_ON_OFF_C area 0 = 1"));
        assertTrue(boot.contains("car: set PRTC_SYS_SYSTEM_SETTING_C area 0 = 0601"));
        // No OEM power state has been received yet, so it reads -1.
        assertEquals(-1, mService.getOemPowerState());
        // Leaving suspend sets the STR property to 1, while post-suspend in another test sets it
        // to 0.
        run("car power SUSPEND_EXIT");
        assertEquals("1", SystemProperties.get("sys.mobispower.strproperty"));
    }

    @Test
    public void oemPowerStateReachesListenersAppliesItsPolicyAndCompletes() throws Exception {
        mService.registerListener(powerListener("plain", false));
        mService.registerListenerWithCompletion(powerListener("completing", true), "test");
        // This micom power message sets state 0: both listeners hear it in registration order, the
        // on/AV-on policy is applied and a display message goes to the micom.
        String on = run("micom 8B 8401 0000");
        assertEquals(List.of("plain 0", "completing 0"), mHeard);
        assertTrue(on.contains("car: applyPowerPolicy policy_id_oem_on_av_on_mode"));
        assertTrue(on.contains("micom: sendMessage 8C->08 type 01 func 0801 0100"));
        assertEquals(0, mService.getOemDisplayState());
        assertEquals(0, mService.getOemPowerState());

        String welcome = run(STATE + "1");
        assertTrue(welcome.contains("car: applyPowerPolicy policy_id_oem_welcome_mode"));
        assertTrue(welcome.contains("func 0801 0100"));
        assertEquals(1, mService.getOemPowerState());
        // A power message with a different payload leads to the power HAL disabling its alarm
        // interrupt.
        String rtcWakeUp = run("micom 8B 8401 0106");
        assertTrue(rtcWakeUp.contains("powerhal: disableAlarmInterrupt"));
    }

    @Test
    public void completionWaitsForTheListenersOrTheStatesTimeout() throws Exception {
        // This completion listener never calls finished(), so the display state stays -1 until the
        // service stops waiting on state 3.
        mService.registerListenerWithCompletion(powerListener("slow", false), "test");
        run(STATE + "3");
        assertEquals(List.of("slow 3"), mHeard);
        assertEquals(-1, mService.getOemDisplayState());
        // The wait runs on a thread of its own against the car's clock.
        for (int i = 0; i < 50 && mService.getOemDisplayState() != 2; i++) {
            // Polls up to 50 times, advancing the car's clock by 100 ms and sleeping 20 ms of real
            // time, until the display state becomes 2.
            run("wait 100");
            Thread.sleep(20);
        }
        assertEquals(2, mService.getOemDisplayState());
    }

    @Test
    public void policyForEachPowerStateAvStateAndBattery() throws Exception {
        // Rows follow av[] in order, and in each row the first column is the policy for power
        // state 0 and the second the policy for state 2.
        String[][] expected = {
                {"policy_id_oem_on_av_on_mode", "policy_id_oem_adm_av_on_mode"},
                {"policy_id_oem_on_av_off_mode", "policy_id_oem_adm_av_off_mode"},
                {"policy_id_oem_on_power_off_screensaver_mode",
                        "policy_id_oem_adm_power_off_screensaver_mode"}};
        String[] av = {"oem-av-on", "oem-av-off", "oem-av-power-off"};
        for (int i = 0; i < av.length; i++) {
            run(CMD + av[i]);
            assertTrue(run(STATE + "0").contains("applyPowerPolicy " + expected[i][0] + "\n"));
            assertTrue(run(STATE + "2").contains("applyPowerPolicy " + expected[i][1] + "\n"));
        }
        // States 1 and 3 to 6 each map to one policy whatever the AV state, named
        // policy_id_oem_<name>_mode; iteration order does not matter.
        Map<Integer, String> fixed = Map.of(1, "welcome", 3, "waitdooropen", 4, "goodbye",
                5, "logic_off", 6, "rmt");
        for (Map.Entry<Integer, String> state : fixed.entrySet()) {
            assertTrue(run(STATE + state.getKey()).contains(
                    "applyPowerPolicy policy_id_oem_" + state.getValue() + "_mode\n"));
        }
        // A low battery message applies its own policy and switches states 2 and 3 to
        // battery_voltage_low variants, until a high battery message brings back the plain
        // waitdooropen policy.
        assertTrue(run("micom 8B 8406 00").contains("applyPowerPolicy policy_id_battery_voltage_low\n"));
        assertTrue(run(STATE + "2").contains("policy_id_oem_adm_battery_voltage_low_mode"));
        assertTrue(run(STATE + "3").contains("policy_id_oem_waitdooropen_battery_voltage_low_mode"));
        assertTrue(run("micom 8B 8406 01").contains("policy_id_battery_voltage_high\n"));
        assertTrue(run(STATE + "3").contains("policy_id_oem_waitdooropen_mode\n"));
    }

    @Test
    public void followingTheCarPowerStates() throws Exception {
        // Post-suspend clears the STR property, arms the RTC alarm with 604800 seconds and reports
        // system-off-complete value 2; post-shutdown reports the same value.
        String postSuspend = run("car power POST_SUSPEND_ENTER");
        assertEquals("0", SystemProperties.get("sys.mobispower.strproperty"));
        assertTrue(postSuspend.contains("powerhal: setRTCAlarm 604800"));
        assertTrue(postSuspend.contains("car: set PRTC_PWR_SYSTEM_OFF_COMPLETE_C area 0 = 2"));
        assertTrue(run("car power POST_SHUTDOWN_ENTER")
                .contains("PRTC_PWR_SYSTEM_OFF_COMPLETE_C area 0 = 2"));

        // After OEM state 7, suspend reports system-off-complete value 1 and shutdown reports
        // nothing.
        run(STATE + "7");
        assertTrue(run("car power SUSPEND_ENTER")
                .contains("PRTC_PWR_SYSTEM_OFF_COMPLETE_C area 0 = 1"));
        assertFalse(run("car power SHUTDOWN_ENTER").contains("SYSTEM_OFF_COMPLETE"));
    }

    @Test
    public void rtcAlarmBySetupTypeManualAndDirect() throws Exception {
        // Expected alarm seconds for setup types 0 to 3, indexed by type.
        int[] seconds = {604800, 300, 600, 36000};
        for (int type = 0; type < seconds.length; type++) {
            run(CMD + "set-rtc-setup-state-test " + type);
            assertTrue(run("car power POST_SUSPEND_ENTER").contains("setRTCAlarm " + seconds[type]));
        }
        // A manual time, set from the shell or through setRTCAlarmTime, covers a single
        // post-suspend only; the next falls back to 36000 from setup type 3, which the loop left
        // set.
        run(CMD + "set-rtc-alarm-time 45");
        assertTrue(run("car power POST_SUSPEND_ENTER").contains("setRTCAlarm 45\n"));
        mManager.setRTCAlarmTime(90);
        assertTrue(run("car power POST_SUSPEND_ENTER").contains("setRTCAlarm 90\n"));
        assertTrue(run("car power POST_SUSPEND_ENTER").contains("setRTCAlarm 36000\n"));
        // A direct alarm goes to the power HAL at once and get-rtc-alarm reads it back, while a
        // non-numeric time is rejected with a message.
        assertTrue(run(CMD + "set-rtc-alarm-direct 120").contains("powerhal: setRTCAlarm 120"));
        assertTrue(run(CMD + "get-rtc-alarm").contains("powerhal: getRTCAlarm -> 120"));
        assertTrue(run(CMD + "set-rtc-alarm-time soon").contains("Invalid Value for RTC Time(soon)"));
    }

    @Test
    public void vehicleSignalsAreStored() throws Exception {
        // Each line sets one vehicle property to 1. dumpsys then shows mAcc as 1, and the log
        // shows the welcome, RMT and door handlers moving from -1 to 1.
        run("car prop 0x21404000 1", "car prop 0x21400314 1", "car prop 0x21401265 1",
                "car prop 0x214002C6 1", "car prop 0x21402006 1");
        assertTrue(run("dumpsys mobispower").contains("mAcc : 1"));
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("DrarilixPowerManagerService").forEach(log -> logs.add(log.msg));
        assertTrue(logs.contains("handleWelcomPropertychanged - mWelcomStartReq state is changed "
                + "from Prev Value(-1) to Current Value(1)"));
        assertTrue(logs.contains("handleWelcomPropertychanged - mWelcomeReady state is changed "
                + "from PrevWelComReady(-1) to CurrentWelcomReady(1)"));
        assertTrue(logs.contains("handleRMTPropertyChanged, RMT value changed from Previous Value "
                + ": -1, to Current Value : 1"));
        assertTrue(logs.contains("handleDoorOpenPropertyChanged :: mDoor value changed from "
                + "Previous Value : -1, to Current Value : 1"));
    }

    @Test
    public void avPower() throws Exception {
        List<Integer> av = new ArrayList<>();
        IOEMAvPowerStateListener listener = new IOEMAvPowerStateListener.Stub() {
            @Override
            public void onAvPowerStateChanged(int state) {
                av.add(state);
            }
        };
        mService.addAvPowerStateListener(listener);
        String off = run(CMD + "oem-av-off");
        // The shell's own lines may fall between the power thread's, so only their order counts.
        int apply = off.indexOf("car: applyPowerPolicy policy_id_oemAvOff\n");
        assertTrue(apply >= 0
                && apply < off.indexOf("car: setPowerPolicyGroup vendor_power_policy_group_avoff"));
        // AV off also writes 1 to the AV car property and stores 1 in oem_av_power.
        assertTrue(off.contains("car: set PRTC_PWR_AV_C area 0 = 1"));
        assertEquals(1, Settings.Global.getInt(mContext.getContentResolver(), "oem_av_power"));
        // AV power off leaves AV state 0 and display state 2; the listener is removed before AV
        // on, so it heard only 1 and 0.
        String powerOff = run(CMD + "oem-av-power-off");
        assertTrue(powerOff.contains("policy_id_oemPowerOff_ScreenSaver"));
        assertEquals(0, mService.getOemAvPowerState());
        assertEquals(2, mService.getOemDisplayState());
        mService.removeAvPowerStateListener(listener);
        String on = run(CMD + "oem-av-power-on");
        assertTrue(on.contains("policy_id_oemAvOn"));
        assertTrue(on.contains("PRTC_PWR_AV_C area 0 = 2"));
        assertEquals(List.of(1, 0), av);
        assertEquals(0, mService.getOemDisplayState());
    }

    @Test
    public void requestsBeforeTheCarServiceConnectsWaitForIt() throws Exception {
        new OemCarPowerPropertyManager(null, Car.createCar(mContext), Runnable::run, 0);
        // Boots without car_service, so the AV commands still end with oem_av_power at 2, and ADM
        // and micom keep requests made before the connection must not throw.
        mContext = HeadUnit.bootWithout("car_service");
        mService = IDrarilixPower.Stub.asInterface(ServiceManager.getService("mobispower"));
        run(CMD + "oem-av-off", CMD + "oem-av-on");
        assertEquals(2, Settings.Global.getInt(mContext.getContentResolver(), "oem_av_power"));
        mService.requestADMSetupState(0);
        Settings.Global.putInt(mContext.getContentResolver(), "oem_str_enabled", 0);
        HeadUnit.idle();
        mService.requestMicomPwrKeepStart(3);
        // After the setting change and idle, the ADM setup state reads 0.
        assertEquals(0, mService.getADMSetupState());
    }

    @Test
    public void displayStateReachesListenersBroadcastsAndTheBacklight() throws Exception {
        List<String> heard = new ArrayList<>();
        mService.registerDisplayStateListener(new IOEMDisplayListener.Stub() {
            @Override
            public void onDisplayStateChanged(int displayId, int state) {
                heard.add(displayId + "/" + state);
            }
        });
        run(CMD + "oem-display-off");
        run("am broadcast -a android.intent.action.SCREEN_OFF");
        String screenOn = run("am broadcast -a android.intent.action.SCREEN_ON");
        // The SCREEN_ON broadcast sends the display-on message to the micom, and the display
        // listener hears states 2, 1 and 0 in turn for display 0.
        assertTrue(screenOn.contains("func 0801 0100"));
        run(CMD + "oem-display-on");
        assertEquals(List.of("0/2", "0/1", "0/0"), heard);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals("oem.power.action.SCREEN_OFF_SCREENSAVER")));
        assertTrue(HeadUnit.output().contains("func 0801 0000"));

        // With set-oem-for-test 0, turning the display off and on again is expected to log that
        // the window was detached.
        run(CMD + "set-oem-for-test 0", CMD + "oem-display-off", CMD + "oem-display-on");
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("OemDisplayControlManager").forEach(log -> logs.add(log.msg));
        assertTrue(logs.contains("OemDisplayControlManager dettachWindow finished"));
    }

    @Test
    public void admStrAndRtcSettings() throws Exception {
        // ADM setup starts at 1. The test command writes 0 to the car property,
        // requestADMSetupState writes oem_adm_enabled, and a later change of that setting reaches
        // getADMSetupState after idle.
        assertEquals(1, mService.getADMSetupState());
        assertTrue(run(CMD + "set-adm-setup-state-test 0")
                .contains("car: set PRTC_PWR_ADM_SETTING_ON_OFF_C area 0 = 0"));
        assertEquals(0, mService.getADMSetupState());
        mService.requestADMSetupState(1);
        assertEquals(1, Settings.Global.getInt(mContext.getContentResolver(), "oem_adm_enabled"));
        Settings.Global.putInt(mContext.getContentResolver(), "oem_adm_enabled", 0);
        HeadUnit.idle();
        assertEquals(0, mService.getADMSetupState());
        assertTrue(run(CMD + "set-str-setup-state-test 0")
                .contains("car: set PRTC_SYS_SYSTEM_SETTING_C area 0 = 0600"));
    }

    @Test
    public void micomPowerKeepWithTheModesTheCodeKnows() throws Exception {
        // Keep start and stop for mode 3 write the same car property, with values ending 01 and
        // 00; mode 6 writes nothing.
        mService.requestMicomPwrKeepStart(3);
        assertTrue(run("wait 0").contains("car: set PRTC_PWR_MICOM_STATE_KEEP_C area 0 = 0301"));
        mService.requestMicomPwrKeepStop(3);
        assertTrue(run("wait 0").contains("PRTC_PWR_MICOM_STATE_KEEP_C area 0 = 0300"));
        mService.requestMicomPwrKeepStart(6);
        assertFalse(run("wait 0").contains("PRTC_PWR_MICOM_STATE_KEEP_C"));
    }

    @Test
    public void listenersQueriesPolicyCommandDumpAndHelp() throws Exception {
        // A listener removed right after registering hears nothing, though the change to state 4
        // still applies and shows in dumpsys.
        IOEMPowerStateListener listener = powerListener("gone", false);
        mService.registerListener(listener);
        mService.unregisterListener(listener);
        run(STATE + "4");
        assertTrue(mHeard.isEmpty());
        assertEquals(4, mService.getOemPowerState());
        // Any policy id can be applied by command; -h lists the commands, and an unknown command
        // is named in the output, which also shows exit -1.
        assertTrue(run(CMD + "command_apply_powerpolicy policy_id_test")
                .contains("car: applyPowerPolicy policy_id_test"));
        assertTrue(run("dumpsys mobispower").contains("mCurrentOemPowerState.mState : 4"));
        assertTrue(run(CMD + "-h").contains("set-oem-powerstate-test"));
        String unknown = run(CMD + "sleep-now");
        assertTrue(unknown.contains("Unknown command: \"sleep-now\"") && unknown.contains("exit -1"));
    }
}
