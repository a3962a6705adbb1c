/*
 * Stand-in for the key service's binder interface (outside code): the registration of key
 * listeners, in-process binder only.
 */
package drarilix.key;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IDrarilixKey extends IInterface {
    String DESCRIPTOR = "drarilix.key.IDrarilixKey";

    void registerDrarilixKeyEventListener(DrarilixKeyEventListener listener);

    abstract class Stub extends Binder implements IDrarilixKey {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDrarilixKey asInterface(IBinder obj) {
            return obj == null ? null : (IDrarilixKey) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
