/*
 * Handles shell commands for the service, turning command names typed on the command line into
 * numeric codes and driving enable state and listener registration through TestAutomationManager.
 * Register and unregister both act on one built-in listener that only logs the command of each
 * packet it receives. The register and set subcommands return 0 on success and -1 on bad input or
 * a runtime error; a missing or unknown subcommand prints help and returns 1.
 */
package com.drarilix.testautomation;

import android.content.Context;
import android.os.ShellCommand;
import android.util.Log;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drarilix.testautomation.TestAutomationCmdListener;
import drarilix.testautomation.TestAutomationCommand;
import drarilix.testautomation.TestAutomationManager;

/**
 * Shell command handler for TestAutomationService
 */
class TestAutomationShellCommand extends ShellCommand {
    private static final String TAG = "TestAutomationShellCommand";

    private final Context mContext;
    private final TestAutomationManager mTestAutomationManager;
    /**
     * Maps each accepted command name to its code; shared by all instances and filled once by the
     * static block.
     */
    private static Map<String, Integer> mCmdStringMap = new HashMap<>();

    static {
        mCmdStringMap.put("NOTI_CONNECTED", 94);
        mCmdStringMap.put("CMD_GETIMG", 106);
        mCmdStringMap.put("CMD_GETVERSION", 160);
        mCmdStringMap.put("CMD_GETMAINVERSION", 161);
        mCmdStringMap.put("CMD_GETSUBVERSION", 162);
        mCmdStringMap.put("CMD_GETSCREENWIDTHHEIGHT", 163);
        mCmdStringMap.put("CMD_GETRESOURCEINFO", 166);
        mCmdStringMap.put("CMD_GETUILAYERINFO", 167);
        mCmdStringMap.put("CMD_RESOURCEINFO_START", 224);
        mCmdStringMap.put("CMD_RESOURCEINFO_STOP", 225);
        mCmdStringMap.put("CMD_ETHERNETSIGNAL", 208);
        mCmdStringMap.put("CMD_MKBD", 96);
        mCmdStringMap.put("CMD_SWRC", 112);
        mCmdStringMap.put("CMD_CCP", 128);
        mCmdStringMap.put("CMD_RRC", 144);
        mCmdStringMap.put("CMD_MIRROR", 146);
        mCmdStringMap.put("CMD_OVERHEADCONSOLE", 148);
        mCmdStringMap.put("CMD_GRIPSW", 149);
        mCmdStringMap.put("CMD_REHOSTAT", 150);
        mCmdStringMap.put("CMD_ccRC_REMOTE", 151);
        mCmdStringMap.put("CMD_LCDTOUCHEXT", 176);
        mCmdStringMap.put("CMD_LCDTOUCH_DRAG", 214);
        mCmdStringMap.put("CMD_LCDTOUCH_FAST", 215);
        mCmdStringMap.put("CMD_KEYLOGGING_START", 192);
        mCmdStringMap.put("CMD_KEYLOGGING_STOP", 199);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_MKBD_COMMAND", 193);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_SWRC_COMMAND", 194);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_CCP_COMMAND", 195);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_RRC_COMMAND", 196);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_MIRROR_COMMAND", 197);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_OVERHEADCONSOLE_COMMAND", 209);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_ccRC_REMOTE_COMMAND", 210);
        mCmdStringMap.put("CMD_KEYLOGGING_SEND_Touch_COMMAND", 198);
        mCmdStringMap.put("CMD_GOTOSCENEID", 227);
        mCmdStringMap.put("CMD_GETSCENEID", 228);
        mCmdStringMap.put("CMD_GETUICINFO", 229);
        mCmdStringMap.put("CMD_CONTROLL_TIMESYNC", 230);
        mCmdStringMap.put("CMD_GETTOTALSCENEID", 231);
    }

    /**
     * The service creates one shell command in onStart, so separate shell calls register and
     * unregister this same listener.
     */
    private final TestAutomationCmdListener mCmdListener = new TestAutomationCmdListener() {
        @Override
        public void onPacketReceived(byte[] packet) {
            // Unsigned conversion keeps codes above 127 positive, matching the map's values.
            int cmd = Byte.toUnsignedInt(packet[0]);
            Log.v(TAG, "onPacketReceived cmd: " + TestAutomationCommand.toString(cmd));
        }
    };

    TestAutomationShellCommand(Context context) {
        mContext = context;
        mTestAutomationManager = TestAutomationManager.getInstance(mContext);
    }

    @Override
    public int onCommand(String cmd) {
        // Only the help subcommand itself returns 0; no subcommand and unknown ones return 1.
        if (cmd == null) {
            onHelp();
            return 1;
        }

        switch (cmd) {
        case "register-cmd-listener":
            return runRegisterCmdListener();
        case "unregister-cmd-listener":
            return runUnregisterCmdListener();
        case "set-testautomation-enable":
            return runSetTestAutomationEnable();
        case "get-testautomation-enable":
            return runGetTestAutomationEnable();
        case "list-supported-cmds":
            return runListSupportedCmds();
        case "help":
            onHelp();
            return 0;
        default:
            onHelp();
            return 1;
        }
    }

    @Override
    public void onHelp() {
        PrintWriter pw = getOutPrintWriter();
        pw.println("TestAutomationService commands:");
        pw.println("  help");
        pw.println("    Print this help text.");
        pw.println("  register-cmd-listener CMD [CMD CMD ...]");
        pw.println("    register ITestAutomationCmdListener to TestAutomationService");
        pw.println("  unregister-cmd-listener");
        pw.println("    unregister ITestAutomationCmdListener from TestAutomationService");
        pw.println("  set-testautomation-enable (true | false)");
        pw.println("    enable or disable testautomation");
        pw.println("  get-testautomation-enable");
        pw.println("    get enable state of testautomation");
        pw.println("  list-supported-cmds");
        pw.println("    show supported command list");
        pw.println("");
        pw.println();
    }

    /**
     * All names are checked before anything is registered, so one unknown name aborts the whole
     * call with -1; with no names, an empty code array is registered.
     */
    private int runRegisterCmdListener() {
        PrintWriter pw = getOutPrintWriter();
        List<String> cmdStrList = new ArrayList<>();
        List<Integer> cmdList = new ArrayList<>();
        try {
            String cmd;
            while ((cmd = getNextArg()) != null) {
                cmdStrList.add(cmd);
            }

            for (String cmdString : cmdStrList) {
                // Names match exactly, case included.
                if (mCmdStringMap.get(cmdString) == null) {
                    pw.println("Cmd: " + cmdString + " is not a supported command");
                    return -1;
                }
                cmdList.add(mCmdStringMap.get(cmdString));
            }

            // Unboxes the codes into the int array the manager expects, keeping argument order and
            // duplicates.
            int[] cmds = cmdList.stream().mapToInt(Integer::intValue).toArray();
            mTestAutomationManager.registerCmdListener(mCmdListener, cmds);
            return 0;
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }
    }

    /**
     * Returns 0 whether or not the listener was registered.
     */
    private int runUnregisterCmdListener() {
        mTestAutomationManager.unregisterCmdListener(mCmdListener);
        return 0;
    }

    private int runSetTestAutomationEnable() {
        PrintWriter pw = getOutPrintWriter();
        try {
            // getNextArgRequired throws when the argument is missing, which the catch reports; any
            // text other than true, ignoring case, parses as false.
            boolean enable = Boolean.parseBoolean(getNextArgRequired());
            mTestAutomationManager.setTestAutomationEnable(enable);
            return 0;
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }
    }

    private int runGetTestAutomationEnable() {
        PrintWriter pw = getOutPrintWriter();
        boolean enabled = mTestAutomationManager.isTestAutomationEnabled();
        if (enabled) {
            pw.println("TestAutomation is enabled");
        } else {
            pw.println("TestAutomation is not enabled");
        }
        return 0;
    }

    private int runListSupportedCmds() {
        PrintWriter pw = getOutPrintWriter();
        // Prints codes as rendered by TestAutomationCommand.toString, not the map's names, in
        // HashMap iteration order.
        for (Integer cmd : mCmdStringMap.values()) {
            pw.println(TestAutomationCommand.toString(cmd));
        }
        return 0;
    }
}
