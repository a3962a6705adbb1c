/*
 * Exercises DrarilixLogManager and the "mobislog" shell commands for five kinds of collection: bug
 * report, micom log, error log, export log and system log. setUp boots HeadUnit, takes the manager
 * from the returned context and registers mListener, which turns every callback into a short
 * string in mHeard so order and arguments compare as one list. A collection is started through the
 * manager or a cmd line, and its outside answer is given as a broadcast or a micom message through
 * HeadUnit.run. "wait" lines let the delayed handling run before callbacks, statuses, files and
 * notifications are checked. Another test checks which starts are accepted while a collection
 * runs.
 */
package com.drarilix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import drarilix.log.DrarilixLogEventListener;
import drarilix.log.DrarilixLogManager;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class DrarilixLogServiceTest {
    /**
     * Shell prefixes: CMD addresses the log service, and BUGREPORT is completed with STARTED,
     * FINISHED or FAILED to send the bug report broadcasts.
     */
    private static final String CMD = "cmd mobislog ";
    private static final String BUGREPORT = "am broadcast -a com.drarilix.bugreport.action.BUGREPORT_";

    private DrarilixLogManager mManager;
    private final List<String> mHeard = new ArrayList<>();
    /**
     * Each callback adds one string naming the event and its arguments, for example "error failed
     * 255 3" for id 0xff with error code 3.
     */
    private final DrarilixLogEventListener mListener = new DrarilixLogEventListener() {
        @Override
        public void onBugReportStarted() {
            mHeard.add("bugreport started");
        }

        @Override
        public void onBugReportFinished(String bugReport) {
            mHeard.add("bugreport finished " + bugReport);
        }

        @Override
        public void onBugReportFailed() {
            mHeard.add("bugreport failed");
        }

        @Override
        public void onMicomLogCollectionStarted() {
            mHeard.add("micom started");
        }

        @Override
        public void onMicomLogCollectionFinished(String micomLog) {
            mHeard.add("micom finished " + micomLog);
        }

        @Override
        public void onMicomLogCollectionFailed() {
            mHeard.add("micom failed");
        }

        @Override
        public void onErrorLogCollectionStarted(int errorLogId) {
            mHeard.add("error started " + errorLogId);
        }

        @Override
        public void onErrorLogCollectionFinished(int errorLogId, String fileName) {
            mHeard.add("error finished " + errorLogId + " " + fileName);
        }

        @Override
        public void onErrorLogCollectionFailed(int errorLogId, int errorCode) {
            mHeard.add("error failed " + errorLogId + " " + errorCode);
        }

        @Override
        public void onExportLogStarted() {
            mHeard.add("exportlog started");
        }

        @Override
        public void onExportLogFinished(String fileName) {
            mHeard.add("exportlog finished " + fileName);
        }

        @Override
        public void onExportLogFailed() {
            mHeard.add("exportlog failed");
        }

        @Override
        public void onSystemLogCollectionStarted(int systemLogId) {
            mHeard.add("system started " + systemLogId);
        }

        @Override
        public void onSystemLogCollectionFinished(int systemLogId, String dumpLogPath,
                String micomLogPath) {
            mHeard.add("system finished " + systemLogId + " " + dumpLogPath + " " + micomLogPath);
        }

        @Override
        public void onSystemLogCollectionFailed(int systemLogId, int errorCode) {
            mHeard.add("system failed " + systemLogId + " " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        mManager = DrarilixLogManager.getInstance(HeadUnit.boot());
        mManager.registerDrarilixLogEventListener(mListener);
    }

    /**
     * Completes a micom log collection the service has already started. It checks that the request
     * message was sent, answers with one data message, finds the micomlog# file that was written,
     * then sends the end message and waits so the finished callback can run. It returns the file's
     * path as it was before any later move.
     */
    private String micomLog() throws Exception {
        assertTrue(HeadUnit.output().contains("micom: sendMessage 8A->01 type 01 func 0106"));
        HeadUnit.run("micom 8A 8106 0102030405060708a1a2a3a4a5a6a7a8ff");
        // Listed between the data and the end message, while the file is still under /mnt/oem/log;
        // in a system log collection it ends up moved under systemErrorLog.
        File[] logs = new File("/mnt/oem/log").listFiles((dir, name) -> name.startsWith("micomlog#"));
        HeadUnit.run("micom 8A 8107");
        HeadUnit.run("wait 100");
        // Takes the first match, which relies on the directory holding only the new micomlog#
        // file; with no match, indexing the array fails.
        return logs[0].getPath();
    }

    @Test
    public void bugReport() throws Exception {
        assertTrue(HeadUnit.run(CMD + "start-bug-report true").contains("Bug report started"));
        // Passing true starts the screenshot variant of the daemon through ctl.start, while false
        // further down starts the plain one.
        assertEquals("mobisbugreportd_with_screenshot", SystemProperties.get("ctl.start"));
        assertTrue(HeadUnit.run(CMD + "get-bug-report-status").contains("In Progress"));
        HeadUnit.run(BUGREPORT + "STARTED");
        // The STARTED broadcast leads to a progress notification, seen as the line HeadUnit prints
        // once 100 ms have passed.
        assertTrue(HeadUnit.run("wait 100").contains(
                "notification: 0 --LogDumping-- Making LogDumpFiles...Please wait........"));
        HeadUnit.run(BUGREPORT + "FINISHED --es BUGREPORT /mnt/oem/log/bugreport.zip");
        HeadUnit.run("wait 100");
        // The finished notification is printed only during the longer wait. The following 6000 ms
        // print no further notification line, and exactly one notification stays active.
        assertTrue(HeadUnit.run("wait 6000").contains(
                "notification: 0 --LogDump-- Dump finished!!!- Files = /mnt/oem/log/bugreport.zip"));
        assertFalse(HeadUnit.run("wait 6000").contains("notification:"));
        assertEquals(1, RuntimeEnvironment.getApplication().getSystemService(
                NotificationManager.class).getActiveNotifications().length);
        assertEquals(List.of("bugreport started", "bugreport finished /mnt/oem/log/bugreport.zip"),
                mHeard);
        // A finished report leaves the status at 1; the second report then fails, so the failure
        // is the third entry heard.
        assertEquals(1, mManager.getBugReportStatus());

        assertTrue(mManager.startBugReport(false));
        assertEquals("mobisbugreportd", SystemProperties.get("ctl.start"));
        HeadUnit.run(BUGREPORT + "FAILED");
        HeadUnit.run("wait 100");
        assertEquals("bugreport failed", mHeard.get(2));
    }

    @Test
    public void micomLogIsWrittenAsTheCodeFormatsIt() throws Exception {
        assertTrue(HeadUnit.run(CMD + "start-micom-log-collection").contains("started"));
        // While collecting, the micom status reads 2, and after completion the shell reports Idle.
        assertEquals(2, mManager.getMicomLogCollectionStatus());
        String log = micomLog();
        // The expected text splits each eight bytes of the data message into groups of four, one,
        // one and two bytes in 0x hex, with one CRLF-ended line per eight bytes; the message's
        // last byte is not written.
        assertEquals("0x01020304 0x05 0x06 0x0708\r\n0xa1a2a3a4 0xa5 0xa6 0xa7a8\r\n",
                Files.readString(Paths.get(log)));
        assertEquals(List.of("micom started", "micom finished " + log), mHeard);
        assertTrue(HeadUnit.run(CMD + "get-micom-log-collection-status").contains("Idle"));
    }

    @Test
    public void errorLogIdsAndAnswers() throws Exception {
        // Ids 0x0e and 0x04 are refused, while 0x0d is accepted and sent as the errorLogId extra
        // of the dropbox request broadcast.
        assertTrue(HeadUnit.run(CMD + "start-error-log-collection 0x0e").contains("Could not"));
        assertFalse(mManager.startErrorLogCollection(0x04));
        assertTrue(HeadUnit.run(CMD + "start-error-log-collection 0x0d").contains("started"));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.drarilix.intent.DROPBOX_ERRORLOG_REQUEST", request.getAction());
        assertEquals(0x0d, request.getIntExtra("errorLogId", 0));
        // A further start while the 0x0d request is pending is refused.
        assertFalse(mManager.startErrorLogCollection(0x05));
        HeadUnit.run("am broadcast -a com.drarilix.intent.DROPBOX_ERRORLOG_RESPONSE --ei errorCode 0"
                + " --es errorLogFile /data/dropbox/err.txt");
        HeadUnit.run("wait 100");
        assertTrue(HeadUnit.run(CMD + "get-error-log-collection-status").contains("Idle"));

        // Id 0xff uses a separate all-error-logs request, and errorCode 3 in its response becomes
        // the failure code passed to the listener.
        assertTrue(mManager.startErrorLogCollection(0xff));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals("com.drarilix.intent.ALL_ERRORLOG_REQUEST")));
        HeadUnit.run("am broadcast -a com.drarilix.intent.ALL_ERRORLOG_RESPONSE --ei errorCode 3");
        HeadUnit.run("wait 100");
        assertTrue(mManager.startErrorLogCollection(0x06));
        // A response without extras is expected to report failure with code 255, as the last entry
        // in the expected list shows.
        HeadUnit.run("am broadcast -a com.drarilix.intent.DROPBOX_ERRORLOG_RESPONSE");
        HeadUnit.run("wait 100");
        // Ids arrive in decimal here, so 0x0d reads 13, 0xff reads 255 and 0x06 reads 6.
        assertEquals(List.of("error started 13", "error finished 13 /data/dropbox/err.txt",
                "error started 255", "error failed 255 3", "error started 6", "error failed 6 255"),
                mHeard);
    }

    @Test
    public void exportLog() throws Exception {
        assertTrue(HeadUnit.run(CMD + "start-exportlog").contains("ExportLog started"));
        // Export runs exportlogd, and although its finished broadcast carries no file name, the
        // listener still receives /mnt/oem/log/export-log.
        assertEquals("exportlogd", SystemProperties.get("ctl.start"));
        assertTrue(HeadUnit.run(CMD + "get-exportlog-status").contains("In Progress"));
        HeadUnit.run("am broadcast -a com.drarilix.exportlog.action.EXPORTLOG_FINISHED");
        HeadUnit.run("wait 100");
        assertEquals(List.of("exportlog started", "exportlog finished /mnt/oem/log/export-log"),
                mHeard);
        assertEquals(1, mManager.getExportLogStatus());
    }

    @Test
    public void systemLogCollectsTheDumpThenTheMicomLogAndMovesThem() throws Exception {
        // Written first because the FINISHED broadcast below points at this file, and the
        // collection is expected to move it into main_system.
        Files.writeString(Paths.get("/mnt/oem/log/dump.zip"), "dump");
        assertTrue(HeadUnit.run(CMD + "start-system-log-collection 0x02").contains("started"));
        // Id 0x02 starts the bug report with screenshot; micomLog() later finds the micom request
        // already sent and completes it.
        assertEquals("mobisbugreportd_with_screenshot", SystemProperties.get("ctl.start"));
        HeadUnit.run(BUGREPORT + "FINISHED --es BUGREPORT /mnt/oem/log/dump.zip");
        String micom = micomLog();
        assertEquals(1, mManager.getSystemLogCollectionStatus());
        String dir = "/mnt/oem/log/systemErrorLog/systemlog/";
        String movedMicom = dir + "micom/" + new File(micom).getName();
        // The finished entry names both moved paths, the dump under main_system and the micom log
        // under micom with its name unchanged.
        assertEquals(List.of("system started 2", "system finished 2 " + dir
                + "main_system/dump.zip " + movedMicom), mHeard);
        assertTrue(new File(dir + "main_system/dump.zip").exists());
        assertTrue(new File(movedMicom).exists());

        // Id 0x03 is refused. For 0x01 no dump is given, so its finished entry has an empty dump
        // path, which shows as two spaces before the micom path.
        assertFalse(mManager.startSystemLogCollection(0x03));
        assertTrue(mManager.startSystemLogCollection(0x01));
        micomLog();
        assertTrue(mHeard.get(3).startsWith("system finished 1  " + dir + "micom/micomlog#"));
    }

    @Test
    public void aStartIsRefusedWhileAnotherCollectionRuns() throws Exception {
        // While a system collection runs, bug report, micom, export and a second system start are
        // all refused, and after 120000 ms it fails with code 2.
        assertTrue(mManager.startSystemLogCollection(0x01));
        assertFalse(mManager.startBugReport(true));
        assertFalse(mManager.startMicomLogCollection());
        assertFalse(mManager.startExportLog());
        assertFalse(mManager.startSystemLogCollection(0x02));
        HeadUnit.run("wait 120000");
        assertEquals(List.of("system started 1", "system failed 1 2"), mHeard);

        // Once that collection has failed, export can start; while export runs, micom and bug
        // report are refused but an error log start is accepted.
        assertTrue(mManager.startExportLog());
        assertFalse(mManager.startMicomLogCollection());
        assertFalse(mManager.startBugReport(true));
        assertTrue(mManager.startErrorLogCollection(0x05));
    }

    @Test
    public void unregisteredListenersHearNoMore() throws Exception {
        mManager.unregisterDrarilixLogEventListener(mListener);
        // The shell registers a listener of its own, counted as one in dumpsys, and unregistering
        // it brings the count back to zero. mListener, removed first, records nothing from the
        // export start.
        assertTrue(HeadUnit.run(CMD + "register-log-event-listener").contains("exit 0"));
        assertTrue(HeadUnit.run("dumpsys mobislog").contains("Listener list callbacks: 1"));
        HeadUnit.run(CMD + "unregister-log-event-listener");
        mManager.startExportLog();
        HeadUnit.run("wait 100");
        assertTrue(mHeard.isEmpty());
        assertTrue(HeadUnit.run("dumpsys mobislog").contains("Listener list callbacks: 0"));
    }

    @Test
    public void helpAndErrors() throws Exception {
        assertTrue(HeadUnit.run(CMD + "help").contains("DrarilixLogService commands:"));
        // Commands missing their argument exit -1, while an unknown command prints the help text
        // and exits 1.
        assertTrue(HeadUnit.run(CMD + "start-bug-report").contains("exit -1"));
        assertTrue(HeadUnit.run(CMD + "start-system-log-collection").contains("exit -1"));
        String unknown = HeadUnit.run(CMD + "start-everything");
        assertTrue(unknown.contains("DrarilixLogService commands:") && unknown.contains("exit 1"));
    }
}
