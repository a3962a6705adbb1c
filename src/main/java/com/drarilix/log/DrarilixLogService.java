/*
 * Runs a system service through which callers holding the DUMP permission start and track five
 * kinds of log collection: bug report, Micom log, error log, export log and system log. Each start
 * call on the binder sets an in-progress flag under mLock. It then launches the work by starting a
 * native service, broadcasting an intent, or queueing a Micom log request. Results come back
 * through the broadcast receiver or through onMicomLogPacketReceived and onMicomLogFinished. Those
 * paths clear flags, record result paths and post handler messages, and the handler callback turns
 * each message into a notifyLogEvent fan-out to registered listeners. A system log collection
 * chains a screenshot bug report and a Micom log.
 */
package com.drarilix.log;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.os.SystemService;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.util.DumpUtils;
import com.google.common.io.Files;
import com.drarilix.server.DrarilixSystemService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import drarilix.log.IDrarilixLogEventListener;
import drarilix.log.IDrarilixLogManager;

public class DrarilixLogService extends DrarilixSystemService {
    public static final String TAG = "LogService";

    public DrarilixLogService(Context context) {
        super(context);
        // Kept for permission checks, broadcasts, receiver registration and notification building;
        // every later step reaches the platform through this context.
        mContext = context;
        Log.v(TAG, "DrarilixLogService constructor");
        // The channel is created here, before any bug report can start, because
        // logStartNotification builds its notifications on IMPORTANCE_HIGH_ID and expects the
        // channel to exist.
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.createNotificationChannel(new NotificationChannel(
        IMPORTANCE_HIGH_ID, "Importance High", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * @return feature declaration looking like "com.drarilix.log" for using
     * corresponding resource that has specific functionality
     */
    @Override
    public String getFeatureDeclaration() {
        return "com.drarilix.log";
    }

    /**
     * LogService has nothing to do at any boot phase
     * @param phase the boot phase
     */
    @Override
    public void onBootPhase(int phase) { }

    /**
     * Called when LogService starts. Publish LogService so that others can use it
     */
    @Override
    public void onStart() {
        // The handler is created before the binder is published, because start calls post to
        // mHandler as soon as they arrive. Built with a callback and no Looper, it runs
        // handleMessage on the thread that calls onStart.
        mHandler = new Handler(mHandlerCallback);
        // Publishing makes the stub reachable from other processes. Its methods then run on binder
        // threads, which is why they share state with the receiver and handler only under mLock.
        publishBinderService("mobislog", mService);
        Log.v(TAG, "DrarilixLogService on start");

        // The manager is handed this service. sendMicomLogRequest uses it from the handler thread
        // whenever MSG_REQUEST_MICOM_LOG is processed.
        mMicomManager = new MicomCommunicationManager(this);

        // The filter holds the three bug report actions, both error log responses and the export
        // finished action; each is matched by a branch in mReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drarilix.bugreport.action.BUGREPORT_STARTED");
        filter.addAction("com.drarilix.bugreport.action.BUGREPORT_FAILED");
        filter.addAction("com.drarilix.bugreport.action.BUGREPORT_FINISHED");
        filter.addAction(INTENT_ALL_ERRORLOG_RESPONSE);
        filter.addAction(INTENT_DROPBOX_ERRORLOG_RESPONSE);
        filter.addAction(INTENT_EXPORTLOG_FINISHED);
        // The DUMP permission passed here is required of the sender, so only broadcasters holding
        // it reach mReceiver. The null scheduler makes onReceive run on the main thread.
        mContext.registerReceiver(mReceiver, filter, Manifest.permission.DUMP, null);
        mShellCommand = new LogShellCommand(mContext);
    }

    /**
     * Listeners registered through the binder live here. beginBroadcast must always be paired with
     * finishBroadcast, which notifyLogEvent does in one locked block.
     */
    private final RemoteCallbackList<IDrarilixLogEventListener> mLogEventListeners =
            new RemoteCallbackList<>();

    /**
     * Delivers one event code to every registered listener while holding mLock. Payloads such as
     * file paths and ids are read from fields that the starter or the receiver set before posting
     * the message. For a finished system log it first moves the result files into their fixed
     * directories, so listeners receive the moved paths rather than the original ones.
     */
    private void notifyLogEvent(int event) {
        synchronized(mLock) {
            if (event == SYSTEM_LOG_COLLECTION_EVENT_FINISHED) {
                try {
                    // Only ids 0x02 and 0xFF ran the dump step. For 0x01 the dump path was reset
                    // to "" at start, so the move is skipped and listeners get an empty dump path.
                    if (mLastSystemLogIdRequested == 0x02 || mLastSystemLogIdRequested == 0xFF){
                        File srcFile = new File(mLastSystemLogDumpFile);
                        // lastIndexOf returns -1 when there is no slash, so adding 1 gives 0 and
                        // the whole string becomes the name. For "a/b/r.zip" the name is "r.zip",
                        // and the destination is the main-system directory plus "/r.zip".
                        String fileName = mLastSystemLogDumpFile.substring(mLastSystemLogDumpFile.lastIndexOf("/") + 1);
                        File destFile = new File(SYSTEM_LOG_MAIN_SYSTEM_DIR + "/" + fileName);
                        // The file may already be in place
                        if (!srcFile.equals(destFile)) {
                            // If this move throws, control jumps straight to the catch. The dump
                            // path keeps its source value, and the Micom file is neither moved nor
                            // renamed.
                            Files.move(srcFile, destFile);
                        }
                        mLastSystemLogDumpFile = destFile.getPath();
                    }
                    // Every system log run, whatever its id, ends with the Micom step, so the
                    // Micom file is always moved on this event.
                    File srcFile = new File(mLastSystemLogMicomFile);
                    String fileName = mLastSystemLogMicomFile.substring(mLastSystemLogMicomFile.lastIndexOf("/") + 1);
                    File destFile = new File(SYSTEM_LOG_MICOM_DIR + "/" + fileName);
                    if (!srcFile.equals(destFile)) {
                        Files.move(srcFile, destFile);
                    }
                    mLastSystemLogMicomFile = destFile.getPath();
                } catch (IOException e) {
                    // An IOException only skips the remaining moves; the FINISHED callbacks below
                    // still go out with whatever paths were recorded.
                    e.printStackTrace();
                }
            }
            // beginBroadcast returns how many listeners are currently registered. The loop indexes
            // getBroadcastItem from 0 to that count minus one.
            int numListeners = mLogEventListeners.beginBroadcast();
            Log.v(TAG, "The Number of listeners: " + numListeners);
            for(int i  = 0; i<numListeners; i++) {
                IDrarilixLogEventListener broadcastItem = mLogEventListeners.getBroadcastItem(i);
                try {
                    // Each event maps to one listener callback. Its arguments come from the "last"
                    // fields, which are read under the same mLock the receiver holds when it
                    // writes them.
                    switch(event) {
                        case BUG_REPORT_EVENT_STARTED:
                            broadcastItem.onBugReportStarted();
                            break;
                        case BUG_REPORT_EVENT_FINISHED:
                            broadcastItem.onBugReportFinished(mLastBugReportFile);
                            break;
                        case BUG_REPORT_EVENT_FAILED:
                            broadcastItem.onBugReportFailed();
                            break;
                        case MICOM_LOG_COLLECTION_EVENT_STARTED:
                            broadcastItem.onMicomLogCollectionStarted();
                            break;
                        case MICOM_LOG_COLLECTION_EVENT_FINISHED:
                            broadcastItem.onMicomLogCollectionFinished(mLastMicomLogFile);
                            break;
                        case MICOM_LOG_COLLECTION_EVENT_FAILED:
                            broadcastItem.onMicomLogCollectionFailed();
                            break;
                        case ERROR_LOG_COLLECTION_EVENT_STARTED:
                            broadcastItem.onErrorLogCollectionStarted(mErrorLogId);
                            break;
                        case ERROR_LOG_COLLECTION_EVENT_FINISHED:
                            broadcastItem.onErrorLogCollectionFinished(mErrorLogId, mLastErrorLogFile);
                            break;
                        case ERROR_LOG_COLLECTION_EVENT_FAILED:
                            broadcastItem.onErrorLogCollectionFailed(mErrorLogId, mErrorLogCollectionErrorCode);
                            break;
                        case EXPORTLOG_EVENT_STARTED:
                            broadcastItem.onExportLogStarted();
                            break;
                        case EXPORTLOG_EVENT_FINISHED:
                            broadcastItem.onExportLogFinished(EXPORTLOG_DIR);
                            break;
                        case EXPORTLOG_EVENT_FAILED:
                            broadcastItem.onExportLogFailed();
                            break;
                        case SYSTEM_LOG_COLLECTION_EVENT_STARTED:
                            broadcastItem.onSystemLogCollectionStarted(mLastSystemLogIdRequested);
                            break;
                        case SYSTEM_LOG_COLLECTION_EVENT_FINISHED:
                            broadcastItem.onSystemLogCollectionFinished(mLastSystemLogIdRequested, mLastSystemLogDumpFile, mLastSystemLogMicomFile);
                            break;
                        case SYSTEM_LOG_COLLECTION_EVENT_FAILED:
                            // The failure code depends on which step was running. The dump step
                            // gives 1 and the Micom step gives 2; any other state gives 0xFF. For
                            // example, with id 0x02, once the dump has finished the state is the
                            // Micom step, so a Micom timeout reports 2.
                            if (mSystemLogCollectionInternalState == SYSTEM_LOG_STATE_DUMPLOG) {
                                mSystemLogCollectionErrorCode = 1;
                            } else if (mSystemLogCollectionInternalState == SYSTEM_LOG_STATE_MICOMLOG) {
                                mSystemLogCollectionErrorCode = 2;
                            } else {
                                Log.w(TAG, "Failed with Unknown reason");
                                mSystemLogCollectionErrorCode = 0xFF;
                            }
                            broadcastItem.onSystemLogCollectionFailed(mLastSystemLogIdRequested, mSystemLogCollectionErrorCode);
                            break;
                        default:
                            Log.w(TAG, "Unsupported event: " + event);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // This closes the broadcast opened by beginBroadcast above. Until it runs, another
            // beginBroadcast on this list cannot start.
            mLogEventListeners.finishBroadcast();
            // Reset only after every listener got the same error code
            if (event == SYSTEM_LOG_COLLECTION_EVENT_FAILED) {
                mSystemLogCollectionInternalState = SYSTEM_LOG_STATE_NONE;
            }
        }
    }

    private void notifyBugReportStarted() {
        notifyLogEvent(BUG_REPORT_EVENT_STARTED);
    }

    private void notifyBugReportFinished() {
        notifyLogEvent(BUG_REPORT_EVENT_FINISHED);
    }

    private void notifyBugReportFailed() {
        notifyLogEvent(BUG_REPORT_EVENT_FAILED);
    }

    private void notifyMicomLogCollectionStarted() {
        notifyLogEvent(MICOM_LOG_COLLECTION_EVENT_STARTED);
    }

    private void notifyMicomLogCollectionFinished() {
        notifyLogEvent(MICOM_LOG_COLLECTION_EVENT_FINISHED);
    }

    /**
     * This runs when the Micom timeout message fires. The flag check turns a timeout that arrives
     * after the collection already finished into a no-op. Clearing the flag here lets a new Micom
     * collection start.
     */
    private void notifyMicomLogCollectionFailed() {
        synchronized(mLock) {
            if (!mMicomLogCollectionInProgress) {
                Log.w(TAG, "We didn't start micom log. Ignore");
                return;
            }
            mMicomLogCollectionInProgress = false;
        }
        // Called outside the block above; notifyLogEvent takes mLock again itself.
        notifyLogEvent(MICOM_LOG_COLLECTION_EVENT_FAILED);
    }

    private void notifyErrorLogCollectionStarted() {
        notifyLogEvent(ERROR_LOG_COLLECTION_EVENT_STARTED);
    }

    private void notifyErrorLogCollectionFinished() {
        notifyLogEvent(ERROR_LOG_COLLECTION_EVENT_FINISHED);
    }

    private void notifyErrorLogCollectionFailed() {
        notifyLogEvent(ERROR_LOG_COLLECTION_EVENT_FAILED);
    }

    private void notifyExportLogStarted() {
        notifyLogEvent(EXPORTLOG_EVENT_STARTED);
    }

    private void notifyExportLogFinished() {
        notifyLogEvent(EXPORTLOG_EVENT_FINISHED);
    }

    private void notifyExportLogFailed() {
        notifyLogEvent(EXPORTLOG_EVENT_FAILED);
    }

    private void notifySystemLogCollectionStarted() {
        notifyLogEvent(SYSTEM_LOG_COLLECTION_EVENT_STARTED);
    }

    private void notifySystemLogCollectionFinished() {
        notifyLogEvent(SYSTEM_LOG_COLLECTION_EVENT_FINISHED);
    }

    /**
     * Reached from the Micom timeout and from a failed dump during system collection. The flag is
     * cleared here and not in those callers. If the flag is already clear, no listener hears of
     * the failure.
     */
    private void notifySystemLogCollectionFailed() {
        synchronized(mLock) {
            if (!mSystemLogCollectionInProgress) {
                Log.w(TAG, "We didn't start system log collection. Ignore");
                return;
            }
            mSystemLogCollectionInProgress = false;
        }
        notifyLogEvent(SYSTEM_LOG_COLLECTION_EVENT_FAILED);
    }

    /**
     * Runs on the handler thread through MSG_REQUEST_MICOM_LOG, so the request to the Micom
     * manager is never made on a binder thread.
     */
    private void sendMicomLogRequest() {
        mMicomManager.requestMicomLog();
    }

    private MicomCommunicationManager mMicomManager = null;

    /**
     * The binder interface exposed to clients. Every method runs on a binder thread and reads or
     * writes the shared flags only inside mLock.
     */
    private final IBinder mService = new IDrarilixLogManager.Stub() {
        @Override
        public boolean startBugReport(boolean screenshot) {
            // Throws SecurityException when neither the caller nor this process holds DUMP, so
            // nothing below runs.
            mContext.enforceCallingOrSelfPermission(Manifest.permission.DUMP, "startBugReport");
            Log.v(TAG, "startBugReport");
            synchronized (mLock) {
                // A bug report cannot overlap with system log collection, export log or another
                // bug report. A running Micom collection does not block it.
                if (mSystemLogCollectionInProgress) {
                    Log.w(TAG, "Cannot start bug report. System log collection is in progress");
                    return false;
                }
                if (mExportLogInProgress) {
                    Log.w(TAG, "Cannot start bug report. ExportLog is in progress");
                    return false;
                }
                if (mBugReportInProgress) {
                    Log.w(TAG, "Another bug report is in progress");
                    return false;
                }

                if (screenshot) {
                    // SystemService.start asks init to start the named native service; which of
                    // the two runs depends on whether a screenshot was requested.
                    SystemService.start(BUG_REPORT_WITH_SCREENSHOT_SERVICE_NAME);
                } else {
                    SystemService.start(BUG_REPORT_SERVICE_NAME);
                }
                // The receiver accepts bug report STARTED, FAILED and FINISHED broadcasts only
                // while this flag is set and no system collection is running.
                mBugReportInProgress = true;
                return true;
            }
        }

        @Override
        public boolean startMicomLogCollection() {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.DUMP, "startMicomLogCollection");
            Log.v(TAG, "startMicomLogCollection");
            synchronized (mLock) {
                if (mSystemLogCollectionInProgress) {
                    Log.w(TAG, "Cannot start Micom log collection. System log collection is in progress");
                    return false;
                }
                if (mExportLogInProgress) {
                    Log.w(TAG, "Cannot start Micom log collection. ExportLog is in progress");
                    return false;
                }
                if (mMicomLogCollectionInProgress) {
                    Log.w(TAG, "Another Micom log collection is in progress");
                    return false;
                }
                // The flag is set inside the lock, but the file creation and message posting below
                // happen after the lock is released.
                mMicomLogCollectionInProgress = true;
            }
            // A fresh file for each collection; onMicomLogPacketReceived appends to it and
            // onMicomLogFinished takes its name and clears it.
            mLogFile = new MicomLogFile();
            // Removing a leftover timeout keeps a FAILED message from an earlier run from firing
            // in the middle of this one.
            mHandler.removeMessages(MSG_NOTIFY_MICOM_LOG_COLLECTION_FAILED);
            // Order of messages: the request goes out at once, STARTED after 100 ms, and FAILED
            // after 120000 ms unless onMicomLogFinished removes it first.
            mHandler.sendEmptyMessage(MSG_REQUEST_MICOM_LOG);
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_MICOM_LOG_COLLECTION_STARTED, DELAY_SEND_MESSAGE);
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_MICOM_LOG_COLLECTION_FAILED, MICOM_LOG_COLLECTION_TIMEOUT_IN_MILLIS);
            return true;
        }

        @Override
        public void registerDrarilixLogEventListener(IDrarilixLogEventListener listener) {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.DUMP, "registerDrarilixLogEventListener");
            Log.v(TAG, "registerDrarilixLogEventListener");
            // A null listener is rejected before the lock is taken, so the list never holds a null
            // entry.
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            synchronized (mLock) {
                mLogEventListeners.register(listener);
            }
        }

        @Override
        public void unregisterDrarilixLogEventListener(IDrarilixLogEventListener listener) {
            Log.v(TAG, "unregisterDrarilixLogEventListener");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            synchronized (mLock) {
                mLogEventListeners.unregister(listener);
            }
        }

        @Override
        public int getBugReportStatus() {
            Log.v(TAG, "getBugReportStatus");
            synchronized (mLock) {
                // 2 means a bug report is running and 1 means idle; the other status getters use
                // the same encoding.
                return mBugReportInProgress ? 2 : 1;
            }
        }

        @Override
        public int getMicomLogCollectionStatus() {
            Log.v(TAG, "getMicomLogCollectionStatus");
            synchronized (mLock) {
                return mMicomLogCollectionInProgress ? 2 : 1;
            }
        }

        @Override
        public boolean startErrorLogCollection(int errorLogId) {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.DUMP, "startErrorLogCollection");
            Log.v(TAG, "startErrorLogCollection");
            synchronized (mLock) {
                // Error log collection is checked only against itself; the other collection kinds
                // neither block it nor are blocked by it.
                if (mErrorLogCollectionInProgress) {
                    Log.w(TAG, "Another Error log collection is in progress");
                    return false;
                }

                boolean found = false;

                // Linear scan of the ten accepted ids. For example, 0x0e matches none, so the call
                // returns false and leaves the flag untouched; 0x07 matches and the loop stops
                // early.
                for(int id : mValidErrorLogIds) {
                    if (id == errorLogId){
                        Log.v(TAG, "found: 0x"+ String.format("%02x",id));
                        found = true;
                        break;
                    }
                }

                if(!found){
                    Log.e(TAG, "Error log id: " + errorLogId + " is not supported");
                    Log.e(TAG, "startErrorLogCollection supports system error log Ids from 0x05 ~ 0x0d or 0xff for everything(0x05 ~ 0x0d)");
                    return false;
                }

                // The flag is set only after the id passes validation, so a rejected id leaves the
                // service idle.
                mErrorLogCollectionInProgress = true;
            }

            // The id is stored for the STARTED, FINISHED and FAILED callbacks, which report it
            // back to listeners.
            mErrorLogId = errorLogId;
            Intent intent;
            // 0xFF sends the all-logs request with no id extra. Any other valid id sends the
            // dropbox request carrying "errorLogId".
            if (mErrorLogId == ERRORLOG_ID_ALL) {
                intent = new Intent(INTENT_ALL_ERRORLOG_REQUEST);
            } else {
                intent = new Intent(INTENT_DROPBOX_ERRORLOG_REQUEST);
                intent.putExtra("errorLogId", errorLogId);
            }
            mContext.sendBroadcastAsUser(intent, UserHandle.SYSTEM);
            // There is no timeout for error logs; the flag is cleared only when one of the two
            // response intents arrives in mReceiver.
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_ERROR_LOG_COLLECTION_STARTED, DELAY_SEND_MESSAGE);
            return true;
        }

        @Override
        public int getErrorLogCollectionStatus() {
            Log.v(TAG, "getErrorLogCollectionStatus");
            synchronized (mLock) {
                return mErrorLogCollectionInProgress ? 2 : 1;
            }
        }

        @Override
        public boolean startExportLog() {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.DUMP, "startExportLog");
            Log.v(TAG, "startExportLog");
            synchronized (mLock) {
                // Export log cannot overlap with a bug report, a Micom collection or a system
                // collection; error log collection is not checked.
                if (mBugReportInProgress || mMicomLogCollectionInProgress || mSystemLogCollectionInProgress) {
                    Log.w(TAG, "Cannot start ExportLog. Another Log collection is in progress");
                    return false;
                }

                if (mExportLogInProgress) {
                    Log.w(TAG, "ExportLog is already in progress");
                    return false;
                }

                // Cleared only by the export-finished broadcast in mReceiver.
                mExportLogInProgress = true;
                SystemService.start(EXPORTLOG_SERVICE_NAME);
                mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_EXPORTLOG_STARTED , DELAY_SEND_MESSAGE);
                return true;
            }
        }

        @Override
        public int getExportLogStatus() {
            Log.v(TAG, "getExportLogStatus");
            synchronized (mLock) {
                return mExportLogInProgress ? 2 : 1;
            }
        }

        @Override
        public boolean startSystemLogCollection(int logId) {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.DUMP, "startSystemLogCollection");
            Log.v(TAG, "startSystemLogCollection");
            synchronized (mLock) {
                // System collection refuses to start while export, bug report or Micom collection
                // runs. startMicomLogCollection refuses in turn while this runs, so the Micom flag
                // and the system flag are never both set.
                if (mExportLogInProgress || mBugReportInProgress || mMicomLogCollectionInProgress) {
                    Log.w(TAG, "Cannot start System log collection. Another Log collection is in progress");
                    return false;
                }
                if (mSystemLogCollectionInProgress) {
                    Log.w(TAG, "Another System log collection is in progress");
                    return false;
                }

                // Id 0x01 skips the dump step and goes straight to the Micom step. It follows the
                // same steps as startMicomLogCollection but arms the system timeout message
                // instead.
                if (logId == 0x01) {
                    mSystemLogCollectionInternalState = SYSTEM_LOG_STATE_MICOMLOG;
                    mLogFile = new MicomLogFile();
                    mHandler.removeMessages(MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED);
                    mHandler.sendEmptyMessage(MSG_REQUEST_MICOM_LOG);
                    mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED, MICOM_LOG_COLLECTION_TIMEOUT_IN_MILLIS);
                } else if (logId == 0x02 || logId == 0xFF) {
                    // Ids 0x02 and 0xFF start with a screenshot bug report. The receiver's
                    // FINISHED branch later records the dump path and starts the Micom step.
                    mSystemLogCollectionInternalState = SYSTEM_LOG_STATE_DUMPLOG;
                    SystemService.start(BUG_REPORT_WITH_SCREENSHOT_SERVICE_NAME);
                } else {
                    // An unsupported id returns before any field is changed, so no STARTED event
                    // is posted.
                    Log.e(TAG, "Cannot start system log collection. Unsupported log id is passed: 0x" + String.format("%02x" , logId));
                    return false;
                }
                // The STARTED message is posted before the fields below are set. Because the
                // handler must take mLock, which is held until this method returns, the listener
                // still sees the new logId.
                mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_SYSTEM_LOG_COLLECTION_STARTED, DELAY_SEND_MESSAGE);
                mLastSystemLogIdRequested = logId;
                // Both result paths are reset so that a run cannot report paths left over from an
                // earlier one.
                mLastSystemLogDumpFile = "";
                mLastSystemLogMicomFile = "";
                mSystemLogCollectionInProgress = true;
                return true;
            }
        }

        @Override
        public int getSystemLogCollectionStatus() {
            Log.v(TAG, "getSystemLogCollectionStatus");
            synchronized (mLock) {
                return mSystemLogCollectionInProgress ? 2 : 1;
            }
        }

        @Override
        public void onShellCommand(FileDescriptor in, FileDescriptor out,
                FileDescriptor err, String[] args, ShellCallback callback,
                ResultReceiver resultReceiver) {
            // Shell commands are handed to LogShellCommand along with this binder.
            mShellCommand.exec(this, in, out, err, args, callback, resultReceiver);
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            // checkDumpPermission writes its own denial message to pw and returns false, so
            // nothing is dumped.
            if (!DumpUtils.checkDumpPermission(mContext, TAG, pw)) return;
            pw.println("Log MANAGER");
            pw.println("     Listener list info:{");
            synchronized (mLock) {
                // Only the listener dump runs under the lock; the file paths below are printed
                // without it.
                mLogEventListeners.dump(pw, "          Listener list ");
            }
            pw.println("}");
            pw.println("     Last bug report file: ");
            pw.println("          " + mLastBugReportFile);
            pw.println("     Last Micom log file: ");
            pw.println("          " + mLastMicomLogFile);
            pw.println("     Last Error log file: ");
            pw.println("          " + mLastErrorLogFile);
            pw.println("     Last System log file:{");
            pw.println("         Dump log: " + mLastSystemLogDumpFile);
            pw.println("         Micom log: " + mLastSystemLogMicomFile);
            pw.println("     }");
            }
        };

    private final Object mLock = new Object();

    private boolean mBugReportInProgress = false;
    private boolean mMicomLogCollectionInProgress = false;
    private boolean mErrorLogCollectionInProgress = false;
    private boolean mExportLogInProgress = false;
    private boolean mSystemLogCollectionInProgress = false;
    private static final int SYSTEM_LOG_STATE_NONE = 0;
    private static final int SYSTEM_LOG_STATE_DUMPLOG = 1;
    private static final int SYSTEM_LOG_STATE_MICOMLOG = 2;
    private int mSystemLogCollectionInternalState = SYSTEM_LOG_STATE_NONE;
    private int[] mValidErrorLogIds = { 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0xff };
    private static final int ERRORLOG_ID_NONE = 0x00;
    private static final int ERRORLOG_ID_ALL = 0xFF;
    private int mErrorLogId = ERRORLOG_ID_NONE;
    private int mErrorLogCollectionErrorCode = 0;
    private int mSystemLogCollectionErrorCode = 0;

    private static final int BUG_REPORT_EVENT_STARTED = 1;
    private static final int BUG_REPORT_EVENT_FINISHED = 2;
    private static final int BUG_REPORT_EVENT_FAILED = 3;
    private static final int MICOM_LOG_COLLECTION_EVENT_STARTED = 4;
    private static final int MICOM_LOG_COLLECTION_EVENT_FINISHED = 5;
    private static final int MICOM_LOG_COLLECTION_EVENT_FAILED = 6;
    private static final int ERROR_LOG_COLLECTION_EVENT_STARTED = 7;
    private static final int ERROR_LOG_COLLECTION_EVENT_FINISHED = 8;
    private static final int ERROR_LOG_COLLECTION_EVENT_FAILED = 9;
    private static final int EXPORTLOG_EVENT_STARTED = 10;
    private static final int EXPORTLOG_EVENT_FINISHED = 11;
    private static final int EXPORTLOG_EVENT_FAILED = 12;
    private static final int SYSTEM_LOG_COLLECTION_EVENT_STARTED = 13;
    private static final int SYSTEM_LOG_COLLECTION_EVENT_FINISHED = 14;
    private static final int SYSTEM_LOG_COLLECTION_EVENT_FAILED = 15;

    private static final int MICOM_LOG_COLLECTION_TIMEOUT_IN_MILLIS = 120000;

    private static final String BUG_REPORT_SERVICE_NAME = "mobisbugreportd";
    private static final String BUG_REPORT_WITH_SCREENSHOT_SERVICE_NAME = "mobisbugreportd_with_screenshot";
    private static final String EXPORTLOG_SERVICE_NAME = "exportlogd";

    private static final String INTENT_ALL_ERRORLOG_REQUEST = "com.drarilix.intent.ALL_ERRORLOG_REQUEST";
    private static final String INTENT_ALL_ERRORLOG_RESPONSE = "com.drarilix.intent.ALL_ERRORLOG_RESPONSE";
    private static final String INTENT_DROPBOX_ERRORLOG_REQUEST = "com.drarilix.intent.DROPBOX_ERRORLOG_REQUEST";
    private static final String INTENT_DROPBOX_ERRORLOG_RESPONSE = "com.drarilix.intent.DROPBOX_ERRORLOG_RESPONSE";
    private static final String INTENT_EXPORTLOG_FINISHED = "com.drarilix.exportlog.action.EXPORTLOG_FINISHED";

    /**
     * Completion broadcasts from the native services and from the error log responder arrive here.
     * It runs on the main thread and decides, under mLock, whether each broadcast belongs to a bug
     * report, a system collection, an error log or an export.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarilix.bugreport.action.BUGREPORT_STARTED".equals(action)) {
                Log.v(TAG, "Bugreport started.");
                synchronized (mLock) {
                    // During system collection the bug report is its dump step, so its start is
                    // not reported as a bug report event.
                    if (mSystemLogCollectionInProgress) {
                        Log.v(TAG, "System log collection: dump log is being collected.");
                        return;
                    }

                    if (!mBugReportInProgress) {
                        Log.w(TAG, "We didn't start bugreport. Ignore.");
                        return;
                    }
                }
                mHandler.sendEmptyMessageDelayed(
                        MSG_NOTIFY_BUGREPORT_STARTED,
                        DELAY_SEND_MESSAGE
                );
            } else if ("com.drarilix.bugreport.action.BUGREPORT_FAILED".equals(action)) {
                Log.e(TAG, "Bugreport failed.");
                synchronized (mLock) {
                    // A failed dump during system collection becomes a system FAILED event. The
                    // internal state is still the dump step, so listeners receive error code 1.
                    if (mSystemLogCollectionInProgress) {
                        Log.e(TAG, "Could not collect dump log. System log collection failed.");
                        mHandler.sendEmptyMessageDelayed(
                                MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED,
                                DELAY_SEND_MESSAGE
                        );
                        return;
                    }

                    if (!mBugReportInProgress) {
                        Log.w(TAG, "We didn't start bugreport. Ignore.");
                        return;
                    }
                    // The flag is cleared before the FAILED message is posted, so a new bug report
                    // can start before listeners hear of this failure.
                    mBugReportInProgress = false;
                }
                mHandler.sendEmptyMessageDelayed(
                        MSG_NOTIFY_BUGREPORT_FAILED,
                        DELAY_SEND_MESSAGE
                );
            } else if ("com.drarilix.bugreport.action.BUGREPORT_FINISHED".equals(action)) {
                synchronized (mLock) {
                    if (mSystemLogCollectionInProgress) {
                        // The dump step succeeded. The path from the "BUGREPORT" extra is
                        // recorded, the state moves to the Micom step, and the Micom request and
                        // its 120000 ms timeout follow the same order as in
                        // startSystemLogCollection.
                        mLastSystemLogDumpFile = intent.getStringExtra("BUGREPORT");
                        mSystemLogCollectionInternalState = SYSTEM_LOG_STATE_MICOMLOG;
                        mLogFile = new MicomLogFile();
                        mHandler.removeMessages(MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED);
                        mHandler.sendEmptyMessage(MSG_REQUEST_MICOM_LOG);
                        mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED, MICOM_LOG_COLLECTION_TIMEOUT_IN_MILLIS);
                        return;
                    }

                    if (!mBugReportInProgress) {
                        Log.w(TAG, "We didn't start bugreport. Ignore.");
                        return;
                    }
                    // getStringExtra returns null when the extra is missing, so the recorded path
                    // and the notification text can be null.
                    mLastBugReportFile = intent.getStringExtra("BUGREPORT");
                    Log.v(TAG, "Bugreport finished successfully. Bugreport file: "
                            + mLastBugReportFile);
                    mBugReportInProgress = false;
                }
                mHandler.sendEmptyMessageDelayed(
                        MSG_NOTIFY_BUGREPORT_FINISHED,
                        DELAY_SEND_MESSAGE
                );
            } else if(INTENT_ALL_ERRORLOG_RESPONSE.equals(action) || INTENT_DROPBOX_ERRORLOG_RESPONSE.equals(action)) {
                synchronized (mLock) {
                    // With no "errorCode" extra the code defaults to 0xFF, which takes the failure
                    // branch below.
                    int errCode = intent.getIntExtra("errorCode", ERRORLOG_ID_ALL);
                    Log.v(TAG, "Error log collection response: " + action);
                    if (!mErrorLogCollectionInProgress) {
                        Log.w(TAG, "We didn't start error log collection. Ignore.");
                        return;
                    }
                    // Stored before the branch, so the FAILED callback reports exactly the code
                    // that came in.
                    mErrorLogCollectionErrorCode = errCode;
                    if (errCode == 0x00) {
                        // The code can be 0 only when the extra was actually present, so
                        // getExtras() has a bundle here. A missing file name falls back to "".
                        String errFile = intent.getExtras().getString("errorLogFile", "");
                        Log.v(TAG, "Error Code: " + String.format("%02x", errCode) + " Error Log File: " + errFile);
                        mLastErrorLogFile = errFile;
                        mHandler.sendEmptyMessageDelayed(
                                MSG_NOTIFY_ERROR_LOG_COLLECTION_FINISHED,
                                DELAY_SEND_MESSAGE
                        );
                    } else {
                        Log.e(TAG, "Error Log Collection failed with error: " + String.format("%02x", errCode));
                        mHandler.sendEmptyMessageDelayed(
                                MSG_NOTIFY_ERROR_LOG_COLLECTION_FAILED,
                                DELAY_SEND_MESSAGE
                        );
                    }
                    // Cleared in both branches. The posted message runs later on the handler,
                    // which reads mErrorLogId and the stored code at that time.
                    mErrorLogCollectionInProgress = false;
                }
            } else if(INTENT_EXPORTLOG_FINISHED.equals(action)){
                synchronized (mLock) {
                    Log.v(TAG, "ExportLog is finished.");
                    if (!mExportLogInProgress) {
                        Log.w(TAG, "We didn't start exportlog. Ignore.");
                        return;
                    }
                    // Export has no failure broadcast in the filter; only this finished action
                    // clears the flag.
                    mExportLogInProgress = false;
                }
                mHandler.sendEmptyMessageDelayed(
                        MSG_NOTIFY_EXPORTLOG_FINISHED,
                        DELAY_SEND_MESSAGE
                );
            }
        }
    };

    /**
     * Called when a Micom log packet is received; writes it to the current Micom log file
     */
    void onMicomLogPacketReceived(byte[] packet) {
        synchronized (mLock) {
            // Packets that arrive while neither collection is running are dropped and never
            // written.
            if (!mSystemLogCollectionInProgress  && !mMicomLogCollectionInProgress ) {
                Log.w(TAG, "We didn't start micom log. Ignore");
                return;
            }
        }
        Log.v(TAG, "onMicomLogPacketReceived - packet size: " + packet.length);
        // The write happens outside mLock and depends on mLogFile having been created by the start
        // path. The boolean result is only logged.
        boolean result = mLogFile.writeMicomLog(packet);
        Log.v(TAG, "writeMicomLog result: " + result);
    }

    /**
     * Called when all packets are transferred from Micom
     */
    void onMicomLogFinished() {
        Log.v(TAG, "onMicomLogFinished");
        synchronized (mLock) {
            if (!mSystemLogCollectionInProgress  && !mMicomLogCollectionInProgress ) {
                Log.w(TAG, "We didn't start micom log. Ignore");
                return;
            }
            // The system flag is tested first. Because the two start methods refuse each other, at
            // most one flag is set here, so only one branch applies.
            if (mSystemLogCollectionInProgress) {
                mSystemLogCollectionInProgress = false;
                mLastSystemLogMicomFile = mLogFile.getFileName();
                // Removing the timeout keeps a late FAILED from reaching listeners after FINISHED.
                mHandler.removeMessages(MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED);
                mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FINISHED, DELAY_SEND_MESSAGE);
            } else {
                mMicomLogCollectionInProgress = false;
                mLastMicomLogFile = mLogFile.getFileName();
                mHandler.removeMessages(MSG_NOTIFY_MICOM_LOG_COLLECTION_FAILED);
                mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_MICOM_LOG_COLLECTION_FINISHED, DELAY_SEND_MESSAGE);
            }
            // Cleared after the name is taken; the next start creates a new file.
            mLogFile = null;
        }
    }

    /**
     * Delay for most posted notifications, so listeners hear of an event about 100 ms after the
     * state change that caused it.
     */
    private static final int DELAY_SEND_MESSAGE = 100;         // 0.1 sec

    /**
     * The "what" codes posted to mHandler, each matched by one case in mHandlerCallback. They
     * overlap the event codes numerically but are a separate set.
     */
    private static final int MSG_NOTIFY_BUGREPORT_STARTED = 1;
    private static final int MSG_NOTIFY_BUGREPORT_FINISHED = 2;
    private static final int MSG_NOTIFY_BUGREPORT_FAILED = 3;
    private static final int MSG_NOTIFY_MICOM_LOG_COLLECTION_STARTED = 4;
    private static final int MSG_NOTIFY_MICOM_LOG_COLLECTION_FINISHED = 5;
    private static final int MSG_NOTIFY_MICOM_LOG_COLLECTION_FAILED = 6;
    private static final int MSG_REQUEST_MICOM_LOG = 7;
    private static final int MSG_NOTIFY_ERROR_LOG_COLLECTION_STARTED = 8;
    private static final int MSG_NOTIFY_ERROR_LOG_COLLECTION_FINISHED = 9;
    private static final int MSG_NOTIFY_ERROR_LOG_COLLECTION_FAILED = 10;
    private static final int MSG_NOTIFY_EXPORTLOG_STARTED = 11;
    private static final int MSG_NOTIFY_EXPORTLOG_FINISHED = 12;
    private static final int MSG_NOTIFY_EXPORTLOG_FAILED = 13;
    private static final int MSG_NOTIFY_SYSTEM_LOG_COLLECTION_STARTED = 14;
    private static final int MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FINISHED = 15;
    private static final int MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED = 16;

    private Handler mHandler;
    private static final String EXPORTLOG_DIR = "/mnt/oem/log/export-log";
    private static final String SYSTEM_LOG_MAIN_SYSTEM_DIR = "/mnt/oem/log/systemErrorLog/systemlog/main_system";
    private static final String SYSTEM_LOG_MICOM_DIR = "/mnt/oem/log/systemErrorLog/systemlog/micom";
    private String mLastBugReportFile = null;
    private String mLastMicomLogFile = null;
    private String mLastErrorLogFile = null;
    private String mLastSystemLogDumpFile = null;
    private String mLastSystemLogMicomFile = null;
    private MicomLogFile mLogFile = null;
    /**
     * The id passed to startSystemLogCollection; it selects whether the dump step and its file
     * move run, and is reported in every system log callback.
     */
    private int mLastSystemLogIdRequested = 0;
    private final Context mContext;
    private NotificationManager mManager;
    private static final String IMPORTANCE_HIGH_ID = "importance_high";
    /**
     * Starts at 0. The post-increment in logStartNotification gives each bug report a new id: 0,
     * then 1, then 2.
     */
    private int mCurrentNotificationId;
    private int mNotiId;
    private LogShellCommand mShellCommand;
    private boolean mNotiFinished = false;
    /**
     * Each update runnable is stored under its notification id.
     */
    private HashMap<Integer, Runnable> mUpdateRunnables = new HashMap<Integer, Runnable>();
    /**
     * Read by the update runnable each time it runs, so a change by the handler shows up on the
     * next refresh.
     */
    private String mNotiMsg = "Dumping log! please wait..";
    /**
     * Set to true here and passed to logStartNotification when a bug report starts.
     */
    private boolean mNotiNeed = true;

    /**
     * Handler callback to handle messages
     */
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_BUGREPORT_STARTED:
                    Log.v(TAG, "Notify bug report started");
                    // Both values are reset before the notification starts, so the refresh loop
                    // keeps running and does not show the previous report's file.
                    mNotiFinished = false;
                    mLastBugReportFile = null;
                    mNotiMsg = "Making LogDumpFiles...Please wait........" ;
                    notifyBugReportStarted();
                    // Listeners are notified first, and then the progress notification is posted.
                    logStartNotification(mNotiNeed);
                    break;
                case MSG_NOTIFY_BUGREPORT_FINISHED:
                    Log.v(TAG, "Notify bug report finished");
                    mNotiMsg = "Dump finished!!!";
                    // With the flag set, the runnable's next run shows this final message and does
                    // not reschedule itself.
                    mNotiFinished = true;
                    notifyBugReportFinished();
                    break;
                case MSG_NOTIFY_BUGREPORT_FAILED:
                    Log.v(TAG, "Notify bug report failed");
                    // The same stop rule applies on failure; the file field then still holds the
                    // null set at start.
                    mNotiMsg = "Dump failed!!!";
                    mNotiFinished = true;
                    notifyBugReportFailed();
                    break;
                case MSG_NOTIFY_MICOM_LOG_COLLECTION_STARTED:
                    Log.v(TAG, "Notify Micom log collection started");
                    notifyMicomLogCollectionStarted();
                    break;
                case MSG_NOTIFY_MICOM_LOG_COLLECTION_FINISHED:
                    Log.v(TAG, "Notify Micom log collection finished");
                    notifyMicomLogCollectionFinished();
                    break;
                case MSG_NOTIFY_MICOM_LOG_COLLECTION_FAILED:
                    Log.v(TAG, "Notify Micom log collection failed");
                    notifyMicomLogCollectionFailed();
                    break;
                case MSG_REQUEST_MICOM_LOG:
                    Log.v(TAG, "Request Micom log");
                    sendMicomLogRequest();
                    break;
                case MSG_NOTIFY_ERROR_LOG_COLLECTION_STARTED:
                    Log.v(TAG, "Notify Error log collection started");
                    notifyErrorLogCollectionStarted();
                    break;
                case MSG_NOTIFY_ERROR_LOG_COLLECTION_FINISHED:
                    Log.v(TAG, "Notify Error log collection finished");
                    notifyErrorLogCollectionFinished();
                    break;
                case MSG_NOTIFY_ERROR_LOG_COLLECTION_FAILED:
                    Log.v(TAG, "Notify Error log collection failed");
                    notifyErrorLogCollectionFailed();
                    break;
                case MSG_NOTIFY_EXPORTLOG_STARTED:
                    Log.v(TAG, "Notify ExportLog started");
                    notifyExportLogStarted();
                    break;
                case MSG_NOTIFY_EXPORTLOG_FINISHED:
                    Log.v(TAG, "Notify ExportLog finished");
                    notifyExportLogFinished();
                    break;
                case MSG_NOTIFY_EXPORTLOG_FAILED:
                    Log.v(TAG, "Notify ExportLog failed");
                    notifyExportLogFailed();
                    break;
                case MSG_NOTIFY_SYSTEM_LOG_COLLECTION_STARTED:
                    Log.v(TAG, "Notify System log collection started");
                    notifySystemLogCollectionStarted();
                    break;
                case MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FINISHED:
                    Log.v(TAG, "Notify System log collection finished");
                    notifySystemLogCollectionFinished();
                    break;
                case MSG_NOTIFY_SYSTEM_LOG_COLLECTION_FAILED:
                    Log.v(TAG, "Notify System log collection failed");
                    notifySystemLogCollectionFailed();
                    break;
                default:
                    Log.w(TAG, "Not supported message: " + msg.what);
            }
            return true;
        }
    };

    /*
     * Posts an ongoing notification when the log dump starts, then refreshes it
     * every 6 seconds with the current status until the dump has finished or failed.
     */
    void logStartNotification(boolean need) {
        // A false argument returns before any id is taken or any notification is posted.
        if(!need) return;

        mNotiId = mCurrentNotificationId++;
        Notification mNoti = new Notification.Builder(mContext, IMPORTANCE_HIGH_ID)
                .setContentTitle("--LogDumping--")
                .setContentText("Making LogDumpFiles...Please wait........")
                .setCategory(Notification.CATEGORY_SYSTEM)
                .setColor(mContext.getColor(android.R.color.holo_orange_dark))
                .setColorized(true)
                .setSmallIcon(17302899)
                .setOngoing(true)
                .build();
        // A null tag with this id names the notification, and the runnable's later posts with the
        // same id replace it. UserHandle.ALL shows it to every user.
        mManager.notifyAsUser(null, mNotiId, mNoti, UserHandle.ALL);
        Log.v(TAG, "Notify bug report started_mNoti");

        // The runnable's notification is not marked ongoing, and because it has the same id it
        // replaces the first one on its first run.
        Runnable update = new Runnable() {
            @Override
            public void run() {
                Notification mNotiUpdate = new Notification.Builder(mContext, IMPORTANCE_HIGH_ID)
                        .setContentTitle("--LogDump--")
                        .setContentText(mNotiMsg +"- Files = "+mLastBugReportFile) //log file path
                        .setOngoing(false)
                        .setColor(mContext.getColor(android.R.color.holo_purple))
                        .setSmallIcon(17302899)
                        .build();

                mManager.notifyAsUser(null, mNotiId, mNotiUpdate, UserHandle.ALL);

                // The runnable reschedules itself only while the report is unfinished; FINISHED
                // and FAILED set the flag on the same handler thread.
                if(mNotiFinished == false) {
                    mHandler.postDelayed(this, 6000);
                }
            }
        };
        mUpdateRunnables.put(mNotiId, update);
        // Posting without a delay makes the first refresh run on the next handler turn, right
        // after the initial notification.
        mHandler.post(update);
    }
}
