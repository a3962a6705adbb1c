package drarilix.log;

import drarilix.log.IDrarilixLogEventListener;

interface IDrarilixLogManager {
    boolean startBugReport(boolean screenshot);
    boolean startMicomLogCollection();
    void registerDrarilixLogEventListener(IDrarilixLogEventListener listener);
    void unregisterDrarilixLogEventListener(IDrarilixLogEventListener listener);
    int getBugReportStatus();
    int getMicomLogCollectionStatus();
    boolean startErrorLogCollection(int errorLogId);
    int getErrorLogCollectionStatus();
    boolean startExportLog();
    int getExportLogStatus();
    boolean startSystemLogCollection(int logId);
    int getSystemLogCollectionStatus();
}
