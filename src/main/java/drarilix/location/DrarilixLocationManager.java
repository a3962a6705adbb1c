/*
 * Gives one shared instance that, when created, looks up the location service by name and keeps
 * its proxy in a static field.
 */
package drarilix.location;

import android.content.Context;
import android.os.ServiceManager;

public class DrarilixLocationManager {
    // Singleton obj
    private static DrarilixLocationManager sInstance;

    // IDrarilixLocationManager service
    private static IDrarilixLocationManager sService;

    private DrarilixLocationManager() {
        // Null if the service is not registered at creation time; nothing here looks it up again.
        sService = IDrarilixLocationManager.Stub.asInterface(
                ServiceManager.getService("mobislocationservice"));
    }

    public static synchronized DrarilixLocationManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DrarilixLocationManager();

        return sInstance;
    }
}
