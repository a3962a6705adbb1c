/*
 * Writes MICOM log payloads as hex text into one timestamped file under LOG_SAVING_DIRECTORY. The
 * constructor fixes the path from the current time, so every writeMicomLog call on one instance
 * appends to the same file, and getFileName returns that path. Each write formats whole 8-byte
 * records as text lines and reports the outcome as a boolean instead of throwing.
 */
package com.drarilix.log;

import android.os.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MicomLogFile {
    private static final String DBG_TAG = "MicomLogFile";

    private static final String LOG_SAVING_DIRECTORY = "/mnt/oem/log";
    private static final String MICOM_LOG_FILE_PREFIX = "micomlog";
    private static final String MICOM_LOG_FILE_TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";

    private String mFileName;

    public MicomLogFile() {
        mFileName = createFullFilePath();
        Log.v("LogService", "[MicomLogFile] log file name: " + mFileName);
    }

    /**
     * Builds "micomlog#" plus a yyyyMMdd_HHmmss timestamp with a .txt suffix in the log directory.
     * Because the timestamp has one-second resolution, two instances created in the same second
     * get the same path and append to one file.
     */
    private String createFullFilePath() {
        SimpleDateFormat sdf = new SimpleDateFormat(MICOM_LOG_FILE_TIMESTAMP_FORMAT);
        String timestamp = sdf.format(new Date());
        return LOG_SAVING_DIRECTORY + "/" + MICOM_LOG_FILE_PREFIX + "#" + timestamp + ".txt";
    }

    public String getFileName() {
        return mFileName;
    }

    public boolean writeMicomLog(byte[] data) {
        OutputStream out = null;
        boolean result = false;
        try {
             File file = new File(mFileName);
             file.setReadable(true, false);
            // The stream opens in append mode, so successive packets accumulate instead of
            // overwriting the file.
            out = new FileOutputStream(file, true);

            StringBuilder s = new StringBuilder();
            int j = 0;
            // The loop runs data.length / 8 times with integer division, so trailing bytes are
            // dropped. For example, 20 bytes produce 2 lines and the last 4 bytes are ignored,
            // while fewer than 8 bytes write nothing but still return true.
            for (int i = 0; i < data.length/8; i++) {
                s.append("0x");
                // Each 8-byte record becomes "0x" plus bytes 0 to 3 as one group, then byte 4 and
                // byte 5 on their own, then bytes 6 and 7 as one group. For example 01 02 03 04 05
                // 06 07 08 becomes "0x01020304 0x05 0x06 0x0708" followed by CRLF.
                s.append(String.format("%02x", data[j + 0] & 0xff));
                s.append(String.format("%02x", data[j + 1] & 0xff));
                s.append(String.format("%02x", data[j + 2] & 0xff));
                s.append(String.format("%02x", data[j + 3] & 0xff));
                s.append(" ");
                s.append("0x");
                s.append(String.format("%02x", data[j + 4] & 0xff));
                s.append(" ");
                s.append("0x");
                s.append(String.format("%02x", data[j + 5] & 0xff));
                s.append(" ");
                s.append("0x");
                s.append(String.format("%02x", data[j + 6] & 0xff));
                s.append(String.format("%02x", data[j + 7] & 0xff));
                s.append("\r\n");
                j += 8;
            }

            byte[] formattedData = s.toString().getBytes(StandardCharsets.UTF_8);
            out.write(formattedData);
            out.flush();
            // Syncing forces the data to storage before true is returned, so a reported success
            // means the bytes were flushed to the file system.
            FileUtils.sync((FileOutputStream)out);
            result = true;
        } catch (Exception ex) {
            Log.e("LogService", "[MicomLogFile] Could not write Micom log data: " + ex);
        } finally {
            // close stream
            try {
                if (out != null) {
                     out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
