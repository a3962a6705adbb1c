/*
 * Registers a listener for the three variant version commands with TestAutomationManager and logs
 * the command byte of each packet it receives.
 */
package com.drarilix.variant;

import android.content.Context;
import android.util.Log;

import drarilix.testautomation.TestAutomationCmdListener;
import drarilix.testautomation.TestAutomationCommand;
import drarilix.testautomation.TestAutomationManager;

public class VariantTestAutomationReceiver {
    public static final String TAG = "VariantService";
    private final TestAutomationManager mTestAutomationManager;

    // Test Automation Commands (160: CMD_GETVERSION, 161: CMD_GETMAINVERSION, 162: CMD_GETSUBVERSION)
    private static final int[] TAC_VARIANT_CMDS = new int[] { 160, 161, 162 };

    public VariantTestAutomationReceiver(Context context) {
        mTestAutomationManager = TestAutomationManager.getInstance(context);
        // mCmdListener is declared below, but field initializers run before the constructor body,
        // so it is already set when this call uses it.
        mTestAutomationManager.registerCmdListener(mCmdListener, TAC_VARIANT_CMDS);
        Log.d(TAG, "mTestAutomationManager.registerCmdListenered");
    }

    private final TestAutomationCmdListener mCmdListener = new TestAutomationCmdListener() {
        @Override
        public void onPacketReceived(byte[] data) {
            // The first byte is the command; toUnsignedInt turns (byte)0xA0, which is -96, into
            // 160.
            int cmd = Byte.toUnsignedInt(data[0]);
            Log.v(TAG, "onPacketReceived cmd: " + TestAutomationCommand.toString(cmd));
        }
    };
}
