/*
 * Takes a shell subcommand and its arguments, calls the matching DrarilixLogManager method, and
 * prints the result to the shell output. onCommand picks one run method per subcommand. Start
 * commands print whether the manager accepted the request, and status commands turn the returned
 * int into text. The listener commands attach or detach one shared listener object. That listener
 * only writes verbose log lines, so collection results show up in logcat rather than in the shell.
 * Id arguments are read as hex text through parseHex before they reach the manager.
 */
package com.drarilix.log;

import android.content.Context;
import android.os.ShellCommand;
import android.util.Log;

import java.io.PrintWriter;

import drarilix.log.DrarilixLogEventListener;
import drarilix.log.DrarilixLogManager;

/**
 * Shell entry point that maps each subcommand onto one DrarilixLogManager call and reports the
 * outcome as text. Exit codes are 0 for any recognised command, even when the manager refuses the
 * request; -1 when a required argument is missing; and 1 for a null or unknown command.
 */
class LogShellCommand extends ShellCommand {

    private static final String TAG = "LogShellCommand";

    private final Context mContext;
    /**
     * Fetched once in the constructor through getInstance and shared by every run method, so all
     * subcommands in one shell session talk to the same manager object.
     */
    private final DrarilixLogManager mLogManager;

    /**
     * A single listener instance is held in a final field so that unregister passes exactly the
     * object that register added. Every callback only writes a verbose line under TAG with the
     * ids, error codes or file paths it receives, so nothing reaches the shell output.
     */
    private final DrarilixLogEventListener mLogEventListener = new DrarilixLogEventListener() {
        @Override
        public void onBugReportStarted() {
            Log.v(TAG, "onBugReportStarted");
        }

        @Override
        public void onBugReportFailed() {
            Log.v(TAG, "onBugReportFailed");
        }

        @Override
        public void onBugReportFinished(String bugReport) {
            Log.v(TAG, "onBugReportFinished - bug report: " + bugReport);
        }

        @Override
        public void onMicomLogCollectionStarted() {
            Log.v(TAG, "onMicomLogCollectionStarted");
        }

        @Override
        public void onMicomLogCollectionFailed() {
            Log.v(TAG, "onMicomLogCollectionFailed");
        }

        @Override
        public void onMicomLogCollectionFinished(String micomLog) {
            Log.v(TAG, "onMicomLogCollectionFinished - micom log: " + micomLog);
        }

        @Override
        public void onErrorLogCollectionStarted(int errorLogId) {
            Log.v(TAG, "onErrorLogCollectionStarted errorLogId: " + errorLogId);
        }

        @Override
        public void onErrorLogCollectionFailed(int errorLogId, int errorCode) {
            Log.v(TAG, "onErrorLogCollectionFailed errorLogId: " + errorLogId + " errorCode: " + errorCode);
        }

        @Override
        public void onErrorLogCollectionFinished(int errorLogId, String fileName) {
            Log.v(TAG, "onErrorLogCollectionFinished errorLogId: " + errorLogId + " errorLogPath: " + fileName);
        }

        @Override
        public void onExportLogStarted() {
            Log.v(TAG, "onExportLogStarted");
        }

        @Override
        public void onExportLogFailed() {
            Log.v(TAG, "onExportLogFailed");
        }

        @Override
        public void onExportLogFinished(String fileName) {
            Log.v(TAG, "onExportLogFinished export log path: " + fileName);
        }

        @Override
        public void onSystemLogCollectionStarted(int systemLogId) {
            Log.v(TAG, "onSystemLogCollectionStarted systemLogId: " + systemLogId);
        }

        @Override
        public void onSystemLogCollectionFailed(int systemLogId, int errorCode) {
            Log.v(TAG, "onSystemLogCollectionFailed systemLogId: " + systemLogId + " errorCode: " + errorCode);
        }

        // The finished event for system logs carries two paths, one for the dump log and one for
        // the MICOM log, and both are logged on one line.
        @Override
        public void onSystemLogCollectionFinished(int systemLogId, String dumpLogPath, String micomLogPath) {
            Log.v(TAG, "onSystemLogCollectionFinished systemLogId: " + systemLogId + " dumpLogPath: " + dumpLogPath + " micomLogPath: " + micomLogPath);
        }
    };

    /**
     * Nothing is registered here; the listener is only attached when the
     * register-log-event-listener subcommand runs.
     */
    LogShellCommand(Context context) {
        mContext = context;
        mLogManager = DrarilixLogManager.getInstance(context);
    }

    @Override
    public int onCommand(String cmd) {
        // A missing subcommand prints the help text but returns 1, unlike an explicit "help",
        // which returns 0.
        if (cmd == null) {
            onHelp();
            return 1;
        }
        // Matching is exact and case-sensitive, so "Help" or "start-bug-report " falls through to
        // the fallback after the switch.
        switch (cmd) {
            case "help":
                onHelp();
                return 0;
            case "start-bug-report":
                return runStartBugReport();
            case "start-micom-log-collection":
                return runStartMicomLogCollection();
            case "register-log-event-listener":
                return runRegisterLogEventListener();
            case "unregister-log-event-listener":
                return runUnregisterLogEventListener();
            case "get-bug-report-status":
                return runGetBugReportStatus();
            case "get-micom-log-collection-status":
                return runGetMicomLogCollectionStatus();
            case "start-error-log-collection":
                return runStartErrorLogCollection();
            case "get-error-log-collection-status":
                return runGetErrorLogCollectionStatus();
            case "start-exportlog":
                return runStartExportLog();
            case "get-exportlog-status":
                return runGetExportLogStatus();
            case "start-system-log-collection":
                return runStartSystemLogCollection();
            case "get-system-log-collection-status":
                return runGetSystemLogCollectionStatus();
        }

        // Any string not listed in the switch reaches here, prints help and exits with 1.
        onHelp();
        return 1;
    }

    @Override
    public void onHelp() {
        // This text is the only user-facing list of argument formats; keep it in step with the
        // switch in onCommand when adding a subcommand.
        PrintWriter pw = getOutPrintWriter();
        pw.println("DrarilixLogService commands:");
        pw.println("  help");
        pw.println("    Print this help text.");
        // The argument is read with Boolean.parseBoolean, so only "true" in any letter case
        // enables the screenshot; "yes", "1" or a typo all silently mean false.
        pw.println("  start-bug-report (true | false)");
        pw.println("    starts collecting bug report with or without screenshot");
        pw.println("  start-micom-log-collection");
        pw.println("    starts collecting micom log");
        pw.println("  register-log-event-listener");
        pw.println("    register IDrarilixLogEventListener to DrarilixLogService");
        pw.println("  unregister-log-event-listener");
        pw.println("    unregister IDrarilixLogEventListener from DrarilixLogService");
        pw.println("  get-bug-report-status");
        pw.println("    gets bug report status");
        pw.println("  get-micom-log-collection-status");
        pw.println("    gets micom log collection status");
        pw.println("  start-error-log-collection LOG_ID");
        pw.println("    start error log collection. LOG_ID should be hex string ex: \"0x0d\"");
        pw.println("  get-error-log-collection-status");
        pw.println("    gets error log collection status");
        pw.println("  start-exportlog");
        pw.println("    start exportlog");
        pw.println("  get-exportlog-status");
        pw.println("    gets exportlog status");
        pw.println("  start-system-log-collection LOG_ID");
        pw.println("    start system log collection. LOG_ID should be hex string ex: \"0x02\"");
        pw.println("  get-system-log-collection-status");
        pw.println("    get system log collection status");
        pw.println("");
        pw.println();
    }

    /**
     * Reads one required argument, converts it to a boolean and passes it to startBugReport. A
     * missing argument makes getNextArgRequired throw; the exception text is printed and -1 is
     * returned before the manager is called.
     */
    private int runStartBugReport() {
        PrintWriter pw = getOutPrintWriter();
        boolean withScreenshot = false;
        try {
            withScreenshot = Boolean.parseBoolean(getNextArgRequired());
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }
        // A false result means the manager refused to start; it is only reported as text, and the
        // exit code stays 0.
        boolean result = mLogManager.startBugReport(withScreenshot);
        if (result) {
            pw.println("Bug report started");
        } else {
            pw.println("Could not start bug report. Maybe there is already running bug resport");
        }
        return 0;
    }

    /**
     * Takes no arguments; the manager's boolean only chooses which message is printed, and the
     * exit code is 0 either way.
     */
    private int runStartMicomLogCollection() {
        PrintWriter pw = getOutPrintWriter();
        boolean result = mLogManager.startMicomLogCollection();
        if (result) {
            pw.println("Micom log collection started");
        } else {
            pw.println("Could not start Micom log collection. Maybe there is already running Micom log collection");
        }
        return 0;
    }

    /**
     * Prints nothing and always returns 0; the outcome is only visible through the listener's
     * logcat lines once collections start.
     */
    private int runRegisterLogEventListener() {
        mLogManager.registerDrarilixLogEventListener(mLogEventListener);
        return 0;
    }

    private int runUnregisterLogEventListener() {
        mLogManager.unregisterDrarilixLogEventListener(mLogEventListener);
        return 0;
    }

    /**
     * Maps the manager's int to text: -1 means the service could not be queried, 1 is idle and 2
     * is in progress. Any other value prints nothing and still returns 0. The three other status
     * commands below follow the same mapping.
     */
    private int runGetBugReportStatus() {
        PrintWriter pw = getOutPrintWriter();
        int status = mLogManager.getBugReportStatus();
        switch (status) {
            case -1:
                pw.println("Could not get bug report status from the service");
                break;
            case 1:
                pw.println("Bug report status: Idle");
                break;
            case 2:
                pw.println("Bug report status: In Progress");
                break;
        }
        return 0;
    }

    private int runGetMicomLogCollectionStatus() {
        PrintWriter pw = getOutPrintWriter();
        int status = mLogManager.getMicomLogCollectionStatus();
        switch (status) {
            case -1:
                pw.println("Could not get Micom log collection status from the service");
                break;
            case 1:
                pw.println("Micom log collection status: Idle");
                break;
            case 2:
                pw.println("Micom log collection status: In Progress");
                break;
        }
        return 0;
    }

    /**
     * Reads one required id argument. A missing argument prints the error and returns -1;
     * otherwise the id is parsed as hex and handed to startErrorLogCollection.
     */
    private int runStartErrorLogCollection() {
        PrintWriter pw = getOutPrintWriter();
        String errorLogId = null;
        try {
            errorLogId = getNextArgRequired();
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }
        // The raw argument is echoed before parsing, so the user can see what was typed even when
        // parseHex falls back to 0.
        pw.println("ErrorLogId: " + errorLogId);

        // For example "0x0d" becomes 13. An unparsable string such as "zz" becomes 0, and 0 is
        // still sent to the manager.
        boolean result = mLogManager.startErrorLogCollection(parseHex(errorLogId));
        if (result) {
            pw.println("Error log collection started");
        } else {
            pw.println("Could not start Error log collection. Maybe there is already running Error log collection or you passed wrong error log id value");
        }
        return 0;
    }

    private int runGetErrorLogCollectionStatus() {
        PrintWriter pw = getOutPrintWriter();
        int status = mLogManager.getErrorLogCollectionStatus();
        switch (status) {
            case -1:
                pw.println("Could not get Error log collection status from the service");
                break;
            case 1:
                pw.println("Error log collection status: Idle");
                break;
            case 2:
                pw.println("Error log collection status: In Progress");
                break;
        }
        return 0;
    }

    /**
     * Like the MICOM start command, it takes no arguments and always returns 0; the printed
     * message is the only sign of refusal.
     */
    private int runStartExportLog() {
        PrintWriter pw = getOutPrintWriter();
        boolean result = mLogManager.startExportLog();
        if (result) {
            pw.println("ExportLog started");
        } else {
            pw.println("Could not start ExportLog. Maybe there is already running ExportLog or other log collection");
        }
        return 0;
    }

    private int runGetExportLogStatus() {
        PrintWriter pw = getOutPrintWriter();
        int status = mLogManager.getExportLogStatus();
        switch (status) {
            case -1:
                pw.println("Could not get ExportLog status from the service");
                break;
            case 1:
                pw.println("ExportLog status: Idle");
                break;
            case 2:
                pw.println("ExportLog status: In Progress");
                break;
        }
        return 0;
    }

    /**
     * Same flow as runStartErrorLogCollection but for system logs: a required hex id, an echo of
     * the raw text, then the start call with the parsed value.
     */
    private int runStartSystemLogCollection() {
        PrintWriter pw = getOutPrintWriter();
        String systemLogId = null;
        try {
            systemLogId = getNextArgRequired();
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }
        pw.println("SystemLogId: " + systemLogId);

        boolean result = mLogManager.startSystemLogCollection(parseHex(systemLogId));
        if (result) {
            pw.println("System log collection started");
        } else {
            pw.println("Could not start System log collection. Maybe there is already running System log collection or you passed wrong system log id value");
        }
        return 0;
    }

    private int runGetSystemLogCollectionStatus() {
        PrintWriter pw = getOutPrintWriter();
        int status = mLogManager.getSystemLogCollectionStatus();
        switch (status) {
            case -1:
                pw.println("Could not get System log collection status from the service");
                break;
            case 1:
                pw.println("System log collection status: Idle");
                break;
            case 2:
                pw.println("System log collection status: In Progress");
                break;
        }
        return 0;
    }

    /**
     * Strips one leading "0x" or "0X" and parses the rest in base 16, so "0x0d", "0d" and "d" all
     * give 13. On NumberFormatException it logs the stripped text and returns 0. That happens for
     * "zz", for an empty remainder such as "0x", and for values above the int range such as
     * "0x80000000". A leading minus is accepted by Integer.parseInt, so "-1" gives -1.
     */
    private int parseHex(String hexString) {
        if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
            hexString = hexString.substring(2);
        }
        int num = 0;
        try {
            num = Integer.parseInt(hexString, 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to parse hex string " + hexString);
        }
        return num;
    }
}
