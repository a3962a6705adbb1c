/*
 * Stand-in for the key service's client (outside code): registers key listeners with the key
 * service, "mobiskey".
 */
package drarilix.key;

import android.content.Context;
import android.os.ServiceManager;
import android.util.Log;

public class DrarilixKeyManager {
    private static final String TAG = "DrarilixKeyManager";

    private final IDrarilixKey mService;

    public DrarilixKeyManager(Context context) {
        mService = IDrarilixKey.Stub.asInterface(ServiceManager.getService("mobiskey"));
    }

    public void registerDrarilixKeyEventListener(DrarilixKeyEventListener listener) {
        if (mService == null) {
            Log.e(TAG, "mobiskey is not available");
            return;
        }
        mService.registerDrarilixKeyEventListener(listener);
    }
}
