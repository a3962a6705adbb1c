/*
 * Implements the time service's shell commands on top of Android's ShellCommand. Each command name
 * maps to a call on the service, and the result is printed as "name : value". A missing or unknown
 * command prints help and returns 1, while handled commands return 0. The time-zone commands read
 * one required argument, and the offset forms parse it as a decimal int.
 */
package com.drarilix.time;

import android.content.Context;
import android.os.ShellCommand;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

class OemTimeShellCommand extends ShellCommand {

    private static final String TAG = "OemTimeShellCommand";
    private static Map<String, Integer> mCmdStringMap = new HashMap<String, Integer>();

    /**
     * Final fields initialised with string literals are constant expressions, which lets the
     * switch below use them as case labels.
     */
    private final String SHELL_COMMAND_HELP = "help";
    private final String SHELL_COMMAND_IS_REALTIME_ARRIVED = "is-realtime-arrived";
    private final String SHELL_COMMAND_GET_REALTIME = "get-realtime";

    private final String SHELL_COMMAND_SET_TIMEZONE_WITH_ZONEID = "set-tz-tzid";
    private final String SHELL_COMMAND_SET_TIMEZONE_WITH_OFFSET_MILLI = "set-tz-offset-milli";
    private final String SHELL_COMMAND_SET_TIMEZONE_WITH_OFFSET_MIN = "set-tz-offset-min";

    private final Context mContext;
    private final OemTimeService mInterface;

    OemTimeShellCommand(Context context, OemTimeService binderService) {
        mContext = context;
        mInterface = binderService;
    }

    @Override
    public int onCommand(String cmd) {
        // Reached when the shell is run with no command name.
        if (cmd == null) {
            onHelp();
            return 1;
        }

        PrintWriter pw = getOutPrintWriter();

        switch (cmd) {
            case SHELL_COMMAND_HELP:
                onHelp();
                return 0;

            case SHELL_COMMAND_IS_REALTIME_ARRIVED:
                pw.println(cmd+" : " + mInterface.isRealTimeArrived());
                return 0;

            case SHELL_COMMAND_GET_REALTIME:
                // This only warns. The -1 that getRealTime returns in this case is still formatted
                // below.
                if (false == mInterface.isRealTimeArrived()) {
                    pw.println(cmd+" : RealTime not available check invalid return below");
                }
                long time = mInterface.getRealTime();

                // Formats in the device's default time zone, so -1 prints as one millisecond
                // before the epoch in that zone.
                String timeStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(time);
                pw.println(cmd+" : "+timeStr);
                return 0;

            case SHELL_COMMAND_SET_TIMEZONE_WITH_ZONEID:
                // getNextArgRequired throws when the argument is absent, so no null reaches the
                // service.
                String ret = mInterface.setTimeZoneWithId(getNextArgRequired());
                pw.println(cmd+" : "+ret);
                return 0;

            case SHELL_COMMAND_SET_TIMEZONE_WITH_OFFSET_MILLI:
                // Integer.parseInt throws NumberFormatException for text that is not numeric or
                // does not fit an int, and the exception leaves onCommand.
                int offset = Integer.parseInt(getNextArgRequired());
                ret = mInterface.setTimeZoneWithOffsetMilli(offset);
                pw.println(cmd+" : "+ret);
                return 0;

            case SHELL_COMMAND_SET_TIMEZONE_WITH_OFFSET_MIN:
                offset = Integer.parseInt(getNextArgRequired());
                ret = mInterface.setTimeZoneWithOffsetMin(offset);
                pw.println(cmd+" : "+ret);
                return 0;
            default:
                onHelp();
                return 1;
        }
    }

    @Override
    public void onHelp() {
        PrintWriter pw = getOutPrintWriter();
        pw.printf("OemTimeService (%s) commands:\n", OemTimeService.class.getSimpleName());

        pw.printf("  %s\n", SHELL_COMMAND_HELP);
        pw.printf("    Print this help text.\n");

        pw.printf("  %s\n", SHELL_COMMAND_IS_REALTIME_ARRIVED);
        pw.printf("    Prints true/false according to the real time is arrived\n");

        pw.printf("  %s\n", SHELL_COMMAND_GET_REALTIME);
        pw.printf("    Prints real time\n");

        pw.println();
    }
}
