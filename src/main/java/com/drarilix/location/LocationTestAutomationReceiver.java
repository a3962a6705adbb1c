/*
 * Hooks location code into the test-automation channel. The constructor fetches the
 * test-automation and location manager singletons and, if the test-automation manager exists,
 * registers a listener for an empty command list. Received packets are only logged by their first
 * byte.
 */
package com.drarilix.location;

import android.content.Context;
import android.util.Log;

import drarilix.location.DrarilixLocationManager;
import drarilix.testautomation.TestAutomationCmdListener;
import drarilix.testautomation.TestAutomationCommand;
import drarilix.testautomation.TestAutomationManager;

public class LocationTestAutomationReceiver {
    public static final String TAG = "DrarilixLocationService";
    private static final int RESPONSE_SUCCESS = 0x21;
    private final TestAutomationManager mTestAutomationManager;
    private final DrarilixLocationManager mDrarilixLocationManager;
    private String mReplayPath=null;
    private int mReplayRepeat = 0;
    private Context mContext;

    private static final int[] TAC_LOCATION_CMDS = {

    };

    public LocationTestAutomationReceiver(Context context) {
        this.mContext = context;
        mTestAutomationManager = TestAutomationManager.getInstance(this.mContext);
        mDrarilixLocationManager = DrarilixLocationManager.getInstance(this.mContext);
        if(mTestAutomationManager != null) {
            mTestAutomationManager.registerCmdListener(mCmdListener, TAC_LOCATION_CMDS);
            Log.d(TAG,"mTestAutomationManager.registerCmdListenered");
        }else{
            Log.d(TAG,"mTestAutomationManager null, skip");
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor registers it.
     */
    private final TestAutomationCmdListener mCmdListener = new TestAutomationCmdListener() {
        @Override
        public void onPacketReceived(byte[] data) {
            // The first byte is the command, read as unsigned so that a byte of 0x90 becomes 144
            // rather than -112.
            int cmd = Byte.toUnsignedInt(data[0]);
            Log.v(TAG, "onPacketReceived cmd: " + TestAutomationCommand.toString(cmd));
        }
    };


}
