/*
 * Host stand-in: the service manager of the car. Robolectric's ServiceManager drops what is added;
 * this one keeps the published binders and answers lookups from them, falling back to Robolectric's.
 */
package host;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowHostServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sServices = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sServices.put(name, service);
    }

    @Implementation
    protected static void addService(String name, IBinder service, boolean allowIsolated,
            int dumpPriority) {
        // Drops allowIsolated and dumpPriority, which Android's ServiceManager passes on to
        // servicemanager.
        sServices.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = sServices.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        return getService(name);
    }

    @Implementation
    protected static IBinder waitForDeclaredService(String name) {
        // Unlike Android, this neither waits nor uses Robolectric's fallback, so a name never
        // added gives null.
        return sServices.get(name);
    }

    @Implementation
    protected static boolean isDeclared(String name) {
        return sServices.containsKey(name);
    }

    @Resetter
    public static void reset() {
        sServices.clear();
        ShadowServiceManager.reset();
    }
}
