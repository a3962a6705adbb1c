/*
 * Adapts the log service's binder callbacks to abstract methods. mBinder is the AIDL stub handed
 * to the service, and each of its methods calls the matching method of the enclosing listener with
 * the same arguments. Events come in started, finished and failed triples for bug reports, MICOM
 * logs, error logs, exported logs and system logs.
 */
package drarilix.log;

/**
 * Receives the log service's events.
 */
public abstract class DrarilixLogEventListener {

    // The binder that the service holds; DrarilixLogManager registers and unregisters it.
    final IDrarilixLogEventListener mBinder = new IDrarilixLogEventListener.Stub() {
        @Override
        public void onBugReportStarted() {
            // Incoming binder calls run on a binder thread of this process, so every subclass
            // method is called there, not on the main thread.
            DrarilixLogEventListener.this.onBugReportStarted();
        }

        @Override
        public void onBugReportFinished(String bugReport) {
            // The Finished events pass the service's strings on unchanged, such as the bug report
            // here and a file name for exports.
            DrarilixLogEventListener.this.onBugReportFinished(bugReport);
        }

        @Override
        public void onBugReportFailed() {
            DrarilixLogEventListener.this.onBugReportFailed();
        }

        @Override
        public void onMicomLogCollectionStarted() {
            DrarilixLogEventListener.this.onMicomLogCollectionStarted();
        }

        @Override
        public void onMicomLogCollectionFinished(String micomLog) {
            DrarilixLogEventListener.this.onMicomLogCollectionFinished(micomLog);
        }

        @Override
        public void onMicomLogCollectionFailed() {
            DrarilixLogEventListener.this.onMicomLogCollectionFailed();
        }

        @Override
        public void onErrorLogCollectionStarted(int errorLogId) {
            // Error and system log events carry the id the service sends, so a subclass with
            // several runs under way can match a finished or failed event to its start.
            DrarilixLogEventListener.this.onErrorLogCollectionStarted(errorLogId);
        }

        @Override
        public void onErrorLogCollectionFinished(int errorLogId, String fileName) {
            DrarilixLogEventListener.this.onErrorLogCollectionFinished(errorLogId, fileName);
        }

        @Override
        public void onErrorLogCollectionFailed(int errorLogId, int errorCode) {
            // Failed events for error and system logs also pass the service's error code; the
            // other Failed events pass nothing.
            DrarilixLogEventListener.this.onErrorLogCollectionFailed(errorLogId, errorCode);
        }

        @Override
        public void onExportLogStarted() {
            DrarilixLogEventListener.this.onExportLogStarted();
        }

        @Override
        public void onExportLogFinished(String fileName) {
            DrarilixLogEventListener.this.onExportLogFinished(fileName);
        }

        @Override
        public void onExportLogFailed() {
            DrarilixLogEventListener.this.onExportLogFailed();
        }

        @Override
        public void onSystemLogCollectionStarted(int systemLogId) {
            DrarilixLogEventListener.this.onSystemLogCollectionStarted(systemLogId);
        }

        @Override
        public void onSystemLogCollectionFinished(int systemLogId, String dumpLogPath,
                String micomLogPath) {
            // This is the only event with three arguments: the id, the dump log path and the MICOM
            // log path.
            DrarilixLogEventListener.this.onSystemLogCollectionFinished(systemLogId, dumpLogPath,
                    micomLogPath);
        }

        @Override
        public void onSystemLogCollectionFailed(int systemLogId, int errorCode) {
            DrarilixLogEventListener.this.onSystemLogCollectionFailed(systemLogId, errorCode);
        }
    };

    /**
     * Subclasses must implement all fifteen methods, even the ones they do not need.
     */
    public abstract void onBugReportStarted();

    public abstract void onBugReportFinished(String bugReport);

    public abstract void onBugReportFailed();

    public abstract void onMicomLogCollectionStarted();

    public abstract void onMicomLogCollectionFinished(String micomLog);

    public abstract void onMicomLogCollectionFailed();

    public abstract void onErrorLogCollectionStarted(int errorLogId);

    public abstract void onErrorLogCollectionFinished(int errorLogId, String fileName);

    public abstract void onErrorLogCollectionFailed(int errorLogId, int errorCode);

    public abstract void onExportLogStarted();

    public abstract void onExportLogFinished(String fileName);

    public abstract void onExportLogFailed();

    public abstract void onSystemLogCollectionStarted(int systemLogId);

    public abstract void onSystemLogCollectionFinished(int systemLogId, String dumpLogPath,
            String micomLogPath);

    public abstract void onSystemLogCollectionFailed(int systemLogId, int errorCode);
}
