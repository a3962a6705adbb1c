/*
 * Client-side facade over the variant system service, which is found by name in the service
 * manager. Each public query goes through one private helper. The helper looks the service up
 * again while the stored binder is still null, runs the given call, and turns a missing service or
 * a RemoteException into a logged fallback. Callers get null from list and string queries and
 * false from boolean ones whenever the service can't answer, and can't tell that apart from a real
 * null or false reply.
 */
package drarilix.variant;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.List;

public class VariantManager {
    private static final String TAG = "VariantManager";

    // Singleton obj
    private static VariantManager sInstance;

    // IVariantManager service
    private static IVariantManager sService;

    /**
     * One service call written as a lambda or method reference, so that the lookup and the error
     * handling live only in call.
     */
    private interface Call<T> {
        T run(IVariantManager service) throws RemoteException;
    }

    private VariantManager() {
        sService = VariantManager.getService();
    }

    /**
     * Creates the single instance on first use under the class lock; the context is ignored.
     */
    public static synchronized VariantManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new VariantManager();

        return sInstance;
    }

    /** @hide */
    static public IVariantManager getService() {
        if (VariantManager.sService != null)
            return sService;

        IBinder b = ServiceManager.getService("mobisvariant");
        return IVariantManager.Stub.asInterface(b);
    }

    // Gives the fallback, null or false, where the service is missing or the call fails.
    private static <T> T call(String name, Call<T> call, T fallback) {
        // The constructor's lookup may have returned null. Trying again on every call lets a
        // service that shows up later be used without recreating the singleton.
        if (sService == null) {
            sService = VariantManager.getService();
        }
        // Still null after the retry: the call is skipped and the fallback returned.
        if (sService == null) {
            Log.e(TAG, name + ": mobisvariant is not available");
            return fallback;
        }
        try {
            return call.run(sService);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in " + name, e);
            return fallback;
        }
    }

    public List<String> getVariantKeys() {
        return call("getVariantKeys", IVariantManager::getVariantKeys, null);
    }

    public String getVariantValue(String key) {
        return call("getVariantValue", service -> service.getVariantValue(key), null);
    }

    public List<String> getVariantSettableKey() {
        return call("getVariantSettableKey", IVariantManager::getVariantSettableKey, null);
    }

    public List<String> getVariantCandidateValue(String key) {
        return call("getVariantCandidateValue", service -> service.getVariantCandidateValue(key),
                null);
    }

    public boolean setVariantValue(String key, String value) {
        // A call that fails or gets no answer returns false, just as a set the service refused
        // does.
        return call("setVariantValue", service -> service.setVariantValue(key, value), false);
    }

    public boolean variantContains(String key) {
        return call("variantContains", service -> service.variantContains(key), false);
    }

    public boolean isVariantChanged() {
        return call("isVariantChanged", IVariantManager::isVariantChanged, false);
    }
}
