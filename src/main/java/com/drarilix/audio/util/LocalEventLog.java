/*
 * Sends each message both to a bounded in-memory LocalLog and to logcat, so recent events can be
 * printed later through the dump methods.
 */
package com.drarilix.audio.util;

import android.util.LocalLog;
import android.util.Log;

import java.io.PrintWriter;

public class LocalEventLog {
    private final LocalLog mLocalLog;
    private final String TAG;

    public LocalEventLog(String tag, int maxLines) {
        TAG = tag;
        // LocalLog keeps at most maxLines entries and drops the oldest first.
        mLocalLog = new LocalLog(maxLines);
    }

    public LocalEventLog(String tag, int maxLines, boolean useLocalTimestamps) {
        TAG = tag;
        mLocalLog = new LocalLog(maxLines, useLocalTimestamps);
    }

    public void d(String msg) {
        // The [D], [E] and [W] prefixes are added only to the in-memory copy, since logcat already
        // records the level.
        mLocalLog.log("[D] " + msg);
        Log.d(TAG, msg);
    }

    public void e(String msg) {
        mLocalLog.log("[E] " + msg);
        Log.e(TAG, msg);
    }

    public void w(String msg) {
        mLocalLog.log("[W] " + msg);
        Log.w(TAG, msg);
    }

    public void dump(PrintWriter pw) {
        mLocalLog.dump(pw);
    }

    public void reverseDump(PrintWriter pw) {
        mLocalLog.reverseDump(pw);
    }

    public void dump(String indent, PrintWriter pw) {
        mLocalLog.dump(indent, pw);
    }
}
