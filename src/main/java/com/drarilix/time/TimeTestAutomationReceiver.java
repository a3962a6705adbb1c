/*
 * Answers time-sync packets from the test-automation channel by registering for command 230 and
 * dispatching on the subcommand byte. Every packet uses the same layout: byte 0 is the command,
 * byte 1 the subcommand, byte 2 the response code, and data starts at byte 3. One subcommand
 * reports the current local date and time, one sets the clock from the packet's fields through
 * TimeDetector, and one turns automatic time on or off in global settings. Each handler replies
 * with the same command and subcommand, and it returns success at least whenever that reply is
 * sent.
 */
package com.drarilix.time;

import android.app.ActivityManager;
import android.app.timedetector.ManualTimeSuggestion;
import android.app.timedetector.TimeDetector;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

import drarilix.testautomation.TestAutomationCmdListener;
import drarilix.testautomation.TestAutomationCommand;
import drarilix.testautomation.TestAutomationManager;

public class TimeTestAutomationReceiver {
    public static final String TAG = "OemTimeService";
    public static final long MIN_DATE = 1194220800000L; // 2007-11-05 00:00:00 UTC

    // Test Automation Command (230: CMD_CONTROLL_TIMESYNC)
    private static final int[] TAC_TIME_CMDS = new int[] { 230 }; 

    /**
     * Subcommand values carried in byte 1.
     */
    private static final int CLIENT_REQUEST_SERVERTIME  = 0x31;
    private static final int CLIENT_REQUEST_TIMESYNC    = 0x32;
    private static final int SERVER_COMMAND_TIME        = 0x33;

    private static final int CMD                        = 0;
    private static final int SUB_CMD                    = 1;
    private static final int RESPONSE                   = 2;

    private static final int DATA_BASE                  = 3;
    
    /**
     * Offsets of the seven date-time bytes, in this order: century, two-digit year, month 1–12,
     * day, 24-hour hour, minute and second.
     */
    private static final int DATA_YEAR1                 = DATA_BASE+0;
    private static final int DATA_YEAR2                 = DATA_BASE+1;
    private static final int DATA_MONTH                 = DATA_BASE+2;
    private static final int DATA_DAY                   = DATA_BASE+3;
    private static final int DATA_HOUR                  = DATA_BASE+4;
    private static final int DATA_MINUTE                = DATA_BASE+5;
    private static final int DATA_SECOND                = DATA_BASE+6;
    
    /**
     * Written to byte 2 of replies.
     */
    private static final int RESPONSE_SUCCESS           = 0x21;
    private static final int RESPONSE_FAIL              = 0x20;

    private Context mContext;
    private final TestAutomationManager mTestAutomationManager;

    private static final int MILLIS_IN_SECOND           = 1000;

    public TimeTestAutomationReceiver(Context context) {
        mContext = context;
        mTestAutomationManager = TestAutomationManager.getInstance(mContext);
        // Registers for command 230 only; the listener still checks the command byte.
        mTestAutomationManager.registerCmdListener(mCmdListener, TAC_TIME_CMDS);
        Log.d(TAG, "mTestAutomationManager.registerCmdListenered");
    }

    private final TestAutomationCmdListener mCmdListener = new TestAutomationCmdListener() {
        @Override
        public void onPacketReceived(byte[] data) {
            // The command and subcommand are read unsigned, so byte values up to 255 compare
            // correctly with 230 and with the subcommand constants. The packet needs at least two
            // bytes.
            int cmd = Byte.toUnsignedInt(data[CMD]);

            Log.v(TAG, "onPacketReceived cmd: " + TestAutomationCommand.toString(cmd));

            switch (cmd) {
                case 230: { // CMD_CONTROLL_TIMESYNC
                    Log.v(TAG, "Got CMD_CONTROLL_TIMESYNC");
                    handleTimeSyncCmd(data);
                    break;
                }
                default: {
                    Log.v(TAG, "unsupported command " + cmd);
                    break;
                }
            }
        }
    };

    private void handleTimeSyncCmd(byte[] data) {
        int subCmd = Byte.toUnsignedInt(data[SUB_CMD]);

        int ret = RESPONSE_FAIL;

        switch (subCmd) {
            case CLIENT_REQUEST_SERVERTIME: {
                ret = handleRequestServerTime(data);
                break;
            }
            case CLIENT_REQUEST_TIMESYNC: {
                ret = handleRequestTimeSync(data);
                break;
            }
            case SERVER_COMMAND_TIME: {
                ret = handleCommandTime(data);
                break;
            }
            default: {
                Log.v(TAG, "unsupported subcommand " + subCmd);
                ret = RESPONSE_FAIL;
                break;
            }
        }
    }

    private int handleRequestServerTime(byte[] data) {
        Log.v(TAG, "handleRequestServerTime()");

        int ret = RESPONSE_FAIL;

        // Get the current time, and set the values
        Calendar calendar = Calendar.getInstance();

        int userId = ActivityManager.getCurrentUser();
        int timeformat = (DateFormat.is24HourFormat(mContext, userId) ? 2 : 1); // 1: 12h, 2: 24h
        int year        = calendar.get(Calendar.YEAR);
        // Unlike the vehicle-property encoding in OemTimeService, the century here is the full
        // value, so 2024 gives 20 and 24.
        int year1       = year / 100;
        int year2       = year % 100;
        int month       = calendar.get(Calendar.MONTH) + 1;
        int day         = calendar.get(Calendar.DATE);
        int ampm        = calendar.get(Calendar.AM_PM); // 0: am 1: pm
        int hour        = calendar.get(Calendar.HOUR);
        // Rebuilds a 24-hour hour from the 12-hour field. For example, 3 PM becomes 3 + 12 = 15,
        // midnight stays 0 and noon becomes 0 + 12 = 12.
        if (ampm == 1) {
            hour += 12;
        }
        int minute      = calendar.get(Calendar.MINUTE);
        int second      = calendar.get(Calendar.SECOND);

        Log.d(TAG, "OemTimeService handleRequestServerTime will return " + year1 +year2 + "/" + month + "/" + day + " | " + hour + ":" + minute + ":" + second);

        // Three header bytes, then seven date-time bytes at indexes 3–9, then a zero byte at index
        // 10.
        byte[] response = new byte[11];

        // Command (CMD_CONTROLL_TIMESYNC)
        response[CMD] = (byte) 230;

        // Subcommand
        response[SUB_CMD] = (byte) CLIENT_REQUEST_SERVERTIME;

        // Response
        response[RESPONSE] = (byte) RESPONSE_SUCCESS;

        // Data 
        // Base
        response[DATA_YEAR1] = (byte) (year1 & 0xFF);
        response[DATA_YEAR2] = (byte) (year2 & 0xFF);
        response[DATA_MONTH] = (byte) (month & 0xFF);
        response[DATA_DAY] = (byte) (day & 0xFF);
        response[DATA_HOUR] = (byte) (hour & 0xFF);
        response[DATA_MINUTE] = (byte) (minute & 0xFF);
        response[DATA_SECOND] = (byte) (second & 0xFF);
        response[DATA_BASE+7] = 0x00;

        Log.v(TAG, "handleRequestServerTime response " + response);
        
        // The reply always reports success in byte 2, while the return value reflects whether
        // sendPacket delivered it.
        if (mTestAutomationManager.sendPacket(response)) {
            ret = RESPONSE_SUCCESS;
        }
        
        return ret;
    }

    private int handleRequestTimeSync(byte[] data) {
        Log.v(TAG, "handleRequestTimeSync()");

        int ret = RESPONSE_FAIL;

        // Fields are read as signed bytes, so each must be 0–127 to decode as sent. The year is
        // rebuilt as century × 100 + two-digit year, so 20 and 24 give 2024. The packet needs at
        // least ten bytes.
        int year1 = data[DATA_YEAR1];
        int year2 = data[DATA_YEAR2];
        int year = ((year1 * 100) + year2);
        int month = data[DATA_MONTH];
        int day = data[DATA_DAY];
        int hour = data[DATA_HOUR];
        int minute = data[DATA_MINUTE];
        int second = data[DATA_SECOND];

        Log.d(TAG, "OemTimeService handleRequestTimeSync got " + year1 +year2 + "/" + month + "/" + day + " | " + hour + ":" + minute + ":" + second);
        
        // Starts from the current time in the default zone, so the packet's fields are taken as
        // local time. Calendar is lenient by default, so out-of-range fields roll over; day 32 of
        // January becomes 1 February.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0); // Ignore ms
        // Any time earlier than MIN_DATE is raised to MIN_DATE.
        long when = Math.max(c.getTimeInMillis(), MIN_DATE);

        // Keeps the time below 2^31 − 1 seconds since the epoch. Later times are not applied, and
        // the reply then reports failure.
        if (when / MILLIS_IN_SECOND < Integer.MAX_VALUE) {
            TimeDetector timeDetector = mContext.getSystemService(TimeDetector.class);
            final ManualTimeSuggestion manualTimeSuggestion =
                   TimeDetector.createManualTimeSuggestion(when, "Settings: Set date and time");

            // The time is suggested as a manual time, and ACTION_TIME_CHANGED is then broadcast.
            timeDetector.suggestManualTime(manualTimeSuggestion);
            mContext.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            ret = RESPONSE_SUCCESS;
        }

        byte[] response = new byte[4];

        // Command (CMD_CONTROLL_TIMESYNC)
        response[CMD] = (byte) 230;

        // Subcommand
        response[SUB_CMD] = (byte) CLIENT_REQUEST_TIMESYNC;
        // The reply carries the outcome of setting the clock.
        response[RESPONSE] = (byte) (ret & 0xFF);
        response[DATA_BASE] = 0x00;

        Log.v(TAG, "handleRequestServerTime response " + response);
        
        // The return value becomes success whenever the reply is sent, even if the time was not
        // applied.
        if (mTestAutomationManager.sendPacket(response)) {
            ret = RESPONSE_SUCCESS;
        }

        return ret;
    }

    private int handleCommandTime(byte[] data) {
        Log.v(TAG, "handleCommandTime()");

        int ret = RESPONSE_FAIL;
        // The on/off flag is at byte 9, the position used for seconds in the other subcommands. A
        // value of 1 means off and 2 means on; any other value changes nothing and reports
        // failure.
        int timeSyncOn = Byte.toUnsignedInt(data[DATA_BASE+6]);
        int toggleOn = -1;
        if (timeSyncOn == 1) {
            Log.v(TAG, "handleCommandTime: Off");
            toggleOn = 0;
        } else if (timeSyncOn == 2) {
            Log.v(TAG, "handleCommandTime: On");
            toggleOn = 1;
        }

        if (toggleOn != -1) {
            // Writes AUTO_TIME as 0 or 1, then broadcasts ACTION_TIME_CHANGED.
            Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME, toggleOn);
            mContext.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            ret = RESPONSE_SUCCESS;
        }

        byte[] response = new byte[4];

        // Command (CMD_CONTROLL_TIMESYNC)
        response[CMD] = (byte) 230;

        // Subcommand
        response[SUB_CMD] = (byte) SERVER_COMMAND_TIME;
        response[RESPONSE] = (byte) (ret & 0xFF);
        response[DATA_BASE] = 0x00;

        Log.v(TAG, "handleRequestServerTime response " + response);
        
        // As in handleRequestTimeSync, a sent reply turns the return value into success.
        if (mTestAutomationManager.sendPacket(response)) {
            ret = RESPONSE_SUCCESS;
        }

        return ret;
    }
}
