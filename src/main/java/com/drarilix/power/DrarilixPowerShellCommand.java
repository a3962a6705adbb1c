/*
 * Handles Android shell commands for the power service. onCommand gathers the command word and
 * every remaining argument into an array, and exec switches on the first entry. Depending on the
 * command, exec calls either the DrarilixPowerManager client or test hooks on the
 * DrarilixPowerManagerService passed in at construction. Output is written to the shell's out
 * writer through an IndentingPrintWriter. exec returns 0 for any matched command and -1 for an
 * unknown one, and onCommand also returns -1 after printing help when no command is given. Only
 * set-rtc-alarm-time catches a failure to parse its number.
 */
package com.drarilix.power;

import android.content.Context;
import android.os.ShellCommand;

import com.android.car.internal.util.IndentingPrintWriter;

import java.util.ArrayList;

import drarilix.power.DrarilixPowerManager;

public class DrarilixPowerShellCommand extends ShellCommand {
    private static final String TAG = DrarilixPowerShellCommand.class.getSimpleName();

    /**
     * Command words are matched by a string switch, so matching is exact and case-sensitive. Note
     * that the apply-policy word uses underscores, unlike the others.
     */
    private static final String COMMAND_HELP = "-h";
    private static final String COMMAND_SET_RTC_ALM_TIME = "set-rtc-alarm-time";
    private static final String COMMAND_SET_RTC_ALM_DIRECT = "set-rtc-alarm-direct";
    private static final String COMMAND_GET_RTC_ALM = "get-rtc-alarm";

    private static final String COMMAND_OEM_AV_ON = "oem-av-on";
    private static final String COMMAND_OEM_AV_OFF = "oem-av-off";
    private static final String COMMAND_OEM_AV_POWER_ON = "oem-av-power-on";
    private static final String COMMAND_OEM_AV_POWER_OFF = "oem-av-power-off";
    private static final String COMMAND_OEM_DISPLAY_ON = "oem-display-on";
    private static final String COMMAND_OEM_DISPLAY_OFF = "oem-display-off";

    private static final String COMMAND_SET_OEM_FOR_TEST = "set-oem-for-test";
    private static final String COMMAND_SET_OEM_POWERSTATE_TEST = "set-oem-powerstate-test";
    private static final String COMMAND_SET_ADM_SETUP_STATE = "set-adm-setup-state-test";
    private static final String COMMAND_SET_STR_SETUP_STATE = "set-str-setup-state-test";
    private static final String COMMAND_SET_RTC_SETUP_STATE = "set-rtc-setup-state-test";
    private static final String COMMAND_APPLY_POWERPOLICY = "command_apply_powerpolicy";

    private final Context mContext;
    /**
     * Obtained once through getInstance at construction; the av, display, ADM and
     * set-rtc-alarm-time commands go through this client.
     */
    private final DrarilixPowerManager mDrarilixPowerManager;
    /**
     * Receives the Inner/ForTest hooks, the RTC check, the power-state injection and policy
     * application.
     */
    private DrarilixPowerManagerService mService;

    DrarilixPowerShellCommand(DrarilixPowerManagerService service, Context context) {
        mContext = context;
        mDrarilixPowerManager = DrarilixPowerManager.getInstance(context);
        mService = service;
    }

    @Override
    public int onCommand(String cmd) {
        // A null command means the shell was invoked with no words, so help is shown and -1 is
        // returned.
        if (cmd == null) {
            onHelp();
            return -1;
        }

        String arg = null;
        ArrayList<String> argsList = new ArrayList<>();
        argsList.add(cmd);
        // getNextArg yields null once the arguments run out, and each non-null argument is
        // appended in order. For example, "set-rtc-alarm-time 60 x" becomes ["set-rtc-alarm-time",
        // "60", "x"], and exec ignores anything after the second entry.
        do {
            arg = getNextArg();
            if (arg != null) {
                argsList.add(arg);
            }
        } while (arg != null);

        String[] args = new String[argsList.size()];
        argsList.toArray(args);
        // try-with-resources closes the writer whether exec returns or throws.
        try (IndentingPrintWriter pw = new IndentingPrintWriter(getOutPrintWriter())) {
            return exec(args, pw);
        }
    }

    @Override
    public void onHelp () {
        // Unlike in onCommand, this writer is not wrapped in try-with-resources.
        IndentingPrintWriter pw = new IndentingPrintWriter(getOutPrintWriter());
        showHelp(pw);
    }
    /**
     * Prints each command with its argument placeholder, then a description on the following line,
     * and ends with two blank lines. A new command needs an entry here as well as a case in exec.
     */
    private static void showHelp(IndentingPrintWriter pw){
        pw.println("DrarilixPowerManagerService commands:");
        pw.println("\t  " + COMMAND_HELP);
        pw.println("\t  Print this help text.");
        pw.println("\t  " + COMMAND_SET_RTC_ALM_TIME + " AlarmTime[sec]");
        pw.println("\t  manually set RTC Alarm time as a seconds. it is applied when STR Enter.");
        pw.println("\t  " + COMMAND_SET_RTC_ALM_DIRECT + " AlarmTime[sec] ");
        pw.println("\t  set RTC Alarm time using power hal directly. it is applied again when STR Enter");
        pw.println("\t  " + COMMAND_GET_RTC_ALM);
        pw.println("\t  get RTC Alarm time");

        pw.println("\t  " + COMMAND_OEM_AV_ON);
        pw.println("\t  shellcommand test for oemAvOn()");
        pw.println("\t  " + COMMAND_OEM_AV_OFF);
        pw.println("\t  shellcommand test for oemAvOff()");
        pw.println("\t  " + COMMAND_OEM_AV_POWER_ON);
        pw.println("\t  shellcommand test for oemAvPowerOn()");
        pw.println("\t  " + COMMAND_OEM_AV_POWER_OFF);
        pw.println("\t  shellcommand test for oemAvPowerOff()");
        pw.println("\t  " + COMMAND_OEM_DISPLAY_ON);
        pw.println("\t  shellcommand test for oemDisplayOn()");
        pw.println("\t  " + COMMAND_OEM_DISPLAY_OFF);
        pw.println("\t  shellcommand test for oemDisplayOff()");

        pw.println("\t  " + COMMAND_SET_OEM_FOR_TEST + " brandnumber[int]");
        pw.println("\t  shellcommand test for setOEMforTestInner()");
        pw.println("\t  " + COMMAND_SET_OEM_POWERSTATE_TEST + " oempowerstate[int]");
        pw.println("\t  shellcommand test for oempowerstate");
        pw.println("\t  " + COMMAND_SET_ADM_SETUP_STATE + " ADMSetupState[int]");
        pw.println("\t  shellcommand test for ADMSetupState(1:enable / 0:disable) ");
        pw.println("\t  " + COMMAND_SET_STR_SETUP_STATE + " STRSetupState[int]");
        pw.println("\t  shellcommand test for STRSetupState(1:enable / 0:disable) ");
        pw.println("\t  " + COMMAND_SET_RTC_SETUP_STATE + " RTCSetupState[int]");
        pw.println("\t  shellcommand test for RTCSetupState(0:default / 1:5min / 2: 10min / 3: 10hour) ");


        pw.println("\t  " + COMMAND_APPLY_POWERPOLICY + " PowerPolicyId[String]");
        pw.println("\t  shellcommand test to apply powerpoliy");

        pw.println("");
        pw.println();
    }
    /**
     * args[0] always exists because onCommand puts cmd first. For the integer commands, a missing
     * argument becomes "", and Integer.parseInt then throws NumberFormatException, which is not
     * caught here and leaves through onCommand.
     */
    int exec(String[] args, IndentingPrintWriter writer) {
        String cmd = args[0];
        switch (cmd) {
            case COMMAND_HELP:
                showHelp(writer);
                break;
            case COMMAND_SET_RTC_ALM_TIME: {
                // An empty value still reaches setRTCAlarmManual, which reports it instead of
                // throwing.
                String value = (args.length < 2) ? "" : args[1];
                writer.println("set-rtc-alarm : "+value);
                setRTCAlarmManual(value, writer);
                break;
            }
            case COMMAND_SET_RTC_ALM_DIRECT: {
                String value = (args.length < 2) ? "" : args[1];
                writer.println("set-rtc-alarm-direct : "+value);
                // parseInt accepts decimal only, so "0x3C" works for set-rtc-alarm-time but throws
                // here.
                mService.setRTCAlarmInnerforTest(Integer.parseInt(value));
                break;
            }
            case COMMAND_GET_RTC_ALM: {
                writer.println("COMMAND_GET_RTC_ALM");
                // Only the label is written to this writer; the check's outcome is not printed
                // here.
                mService.checkCurrentRTCAlarm();
                break;
            }
            case COMMAND_OEM_AV_ON: {
                // The manager call runs before the echo, so if the call throws, nothing is
                // printed. In the set-* cases below the echo comes first, so the label appears
                // even when parsing fails.
                mDrarilixPowerManager.oemAvOn();
                writer.println("COMMAND_OEM_AV_ON");
                break;
            }
            case COMMAND_OEM_AV_OFF: {
                mDrarilixPowerManager.oemAvOff();
                writer.println("COMMAND_OEM_AV_OFF");
                break;
            }
            case COMMAND_OEM_AV_POWER_ON: {
                mDrarilixPowerManager.oemAvPowerOn();
                writer.println("COMMAND_OEM_AV_POWER_ON");
                break;
            }
            case COMMAND_OEM_AV_POWER_OFF: {
                mDrarilixPowerManager.oemAvPowerOff();
                writer.println("COMMAND_OEM_AV_POWER_OFF");
                break;
            }
            case COMMAND_OEM_DISPLAY_ON: {
                mDrarilixPowerManager.oemDisplayOn();
                writer.println("COMMAND_OEM_DISPLAY_ON");
                break;
            }
            case COMMAND_OEM_DISPLAY_OFF: {
                mDrarilixPowerManager.oemDisplayOff();
                writer.println("COMMAND_OEM_DISPLAY_OFF");
                break;
            }
            case COMMAND_SET_OEM_FOR_TEST: {
                writer.println("COMMAND_SET_OEM_FOR_TEST");
                String value = (args.length < 2) ? "" : args[1];
                mService.setOEMInnerForTest(Integer.parseInt(value));
                break;
            }
            case COMMAND_SET_OEM_POWERSTATE_TEST: {
                writer.println("COMMAND_SET_OEM_POWERSTATE_TEST");
                String value = (args.length < 2) ? "" : args[1];
                // The parsed state is passed with the second and third arguments fixed at 0 and
                // true.
                mService.onOemPowerStateChanged(Integer.parseInt(value), 0, true);
                break;
            }
            case COMMAND_SET_ADM_SETUP_STATE: {
                writer.println("COMMAND_SET_ADM_SETUP_STATE");
                String value = (args.length < 2) ? "" : args[1];
                // Like the oem-av and display commands, this goes through the DrarilixPowerManager
                // client rather than calling mService directly.
                mDrarilixPowerManager.requestADMSetupState(Integer.parseInt(value));
                break;
            }
            case COMMAND_SET_STR_SETUP_STATE: {
                writer.println("COMMAND_SET_STR_SETUP_STATE");
                String value = (args.length < 2) ? "" : args[1];
                mService.setSTRSetupStateInner(Integer.parseInt(value));
                break;
            }
            case COMMAND_SET_RTC_SETUP_STATE: {
                writer.println("COMMAND_SET_RTC_SETUP_STATE");
                String value = (args.length < 2) ? "" : args[1];
                mService.setRTCSetupStateInner(Integer.parseInt(value));
                break;
            }
            case COMMAND_APPLY_POWERPOLICY: {
                writer.println("COMMAND_APPLY_POWERPOLICY");
                // No parsing happens here, so a missing ID is passed through as the empty string.
                String powerpolicyId = (args.length < 2) ? "" : args[1];
                mService.applyOEMPowerPolicy(powerpolicyId);
                break;
            }
            default:
                // Prints the unmatched word and the full help, then returns -1.
                writer.println("Unknown command: \"" + cmd + "\"");
                showHelp(writer);
                return -1;
        }
        // Every matched case returns 0, whatever the called method did.
        return 0;
    }

    /**
     * Integer.decode accepts decimal, hex with 0x or #, octal with a leading 0, and a sign. For
     * example, "60" and "0x3C" both give 60, and "010" gives 8. On "" or "abc" the exception is
     * caught, a message is printed, and setRTCAlarmTime is not called.
     */
    private void setRTCAlarmManual(String timeValue, IndentingPrintWriter writer) {
        int rtctime;
        try {
            rtctime = Integer.decode(timeValue);
            mDrarilixPowerManager.setRTCAlarmTime(rtctime);

        } catch (NumberFormatException e) {
            writer.printf("Cannot set a RTC Time : Invalid Value for RTC Time(%s)\n", timeValue);
        }
    }
}
