package drarilix.log;

oneway interface IDrarilixLogEventListener {
    void onBugReportStarted();
    void onBugReportFinished(String bugReport);
    void onBugReportFailed();
    void onMicomLogCollectionStarted();
    void onMicomLogCollectionFinished(String micomLog);
    void onMicomLogCollectionFailed();
    void onErrorLogCollectionStarted(int errorLogId);
    void onErrorLogCollectionFinished(int errorLogId, String fileName);
    void onErrorLogCollectionFailed(int errorLogId, int errorCode);
    void onExportLogStarted();
    void onExportLogFinished(String fileName);
    void onExportLogFailed();
    void onSystemLogCollectionStarted(int systemLogId);
    void onSystemLogCollectionFinished(int systemLogId, String dumpLogPath, String micomLogPath);
    void onSystemLogCollectionFailed(int systemLogId, int errorCode);
}
