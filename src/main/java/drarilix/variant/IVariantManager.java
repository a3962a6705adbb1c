/*
 * Defines a Binder IPC contract for variant settings keyed by string: listing keys, reading a
 * value, listing settable keys and candidate values, setting a value, testing whether a key is
 * present, and asking whether variants changed. A service extends Stub, whose onTransact checks
 * the interface token, reads each numbered call's arguments from a Parcel, calls the matching
 * abstract method and writes the result back. Clients pass an IBinder to Stub.asInterface and get
 * either the local object or a Proxy that writes arguments in the same order the Stub reads them.
 * Default is an implementation that does nothing and returns null or false.
 */
package drarilix.variant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * DESCRIPTOR is the identity both ends check: every Proxy call writes it as the interface token,
 * and Stub verifies it before running a method.
 */
public interface IVariantManager extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends Binder implements IVariantManager {
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface on its own
            // binder returns it; asInterface relies on that to spot a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVariantManager interface,
         * generating a proxy if needed.
         */
        public static IVariantManager asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // A non-null match means the service lives in this process, so calls go straight to
            // the object without marshalling through Parcels.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVariantManager))) {
                return ((IVariantManager) iin);
            }
            // Otherwise every call goes through a Proxy that marshals over the remote binder.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Translate the Transaction Code value to Method Name
         */
        public static String getDefaultTransactionName(int transactionCode) {
            // Maps the seven call codes back to method names, for example code 5 to
            // "setVariantValue"; any other code gives null.
            switch (transactionCode) {
                case TRANSACTION_getVariantKeys:
                    return "getVariantKeys";
                case TRANSACTION_getVariantValue:
                    return "getVariantValue";
                case TRANSACTION_getVariantSettableKey:
                    return "getVariantSettableKey";
                case TRANSACTION_getVariantCandidateValue:
                    return "getVariantCandidateValue";
                case TRANSACTION_setVariantValue:
                    return "setVariantValue";
                case TRANSACTION_variantContains:
                    return "variantContains";
                case TRANSACTION_isVariantChanged:
                    return "isVariantChanged";
                default:
                    return null;
            }
        }

        /**
         * Instance form of getDefaultTransactionName, with the same null result for unknown codes.
         */
        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only codes in the user call range, 1 through 16777215, carry an interface token;
            // enforceInterface reads it and rejects the call when it is not DESCRIPTOR.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // INTERFACE_TRANSACTION lies outside that range, so it is answered with the
                // descriptor without any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                default: {
                    break;
                }
            }
            // Each case must read arguments in exactly the order the matching Proxy method writes
            // them, because a Parcel is read sequentially.
            switch (code) {
                case TRANSACTION_getVariantKeys: {
                    java.util.List<String> _result = this.getVariantKeys();
                    // The no-exception header must come before the result, since the Proxy calls
                    // readException before it reads any result value.
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    break;
                }
                case TRANSACTION_getVariantValue: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    // Rejects the call if unread bytes remain after the expected argument, which
                    // catches a caller sending more data than this method takes.
                    data.enforceNoDataAvail();
                    java.lang.String _result = this.getVariantValue(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case TRANSACTION_getVariantSettableKey: {
                    java.util.List<String> _result = this.getVariantSettableKey();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    break;
                }
                case TRANSACTION_getVariantCandidateValue: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    data.enforceNoDataAvail();
                    java.util.List<String> _result = this.getVariantCandidateValue(_arg0);
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    break;
                }
                case TRANSACTION_setVariantValue: {
                    java.lang.String _arg0;
                    // Reads name and then value, matching the write order in
                    // Proxy.setVariantValue; swapping them would set the wrong key.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    data.enforceNoDataAvail();
                    boolean _result = this.setVariantValue(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeBoolean(_result);
                    break;
                }
                case TRANSACTION_variantContains: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    data.enforceNoDataAvail();
                    boolean _result = this.variantContains(_arg0);
                    reply.writeNoException();
                    reply.writeBoolean(_result);
                    break;
                }
                case TRANSACTION_isVariantChanged: {
                    boolean _result = this.isVariantChanged();
                    reply.writeNoException();
                    reply.writeBoolean(_result);
                    break;
                }
                default: {
                    // Codes this interface does not define go to Binder, which handles its own
                    // system codes and reports any others as unhandled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // Returning true tells the binder driver that the call was handled and the reply is
            // valid.
            return true;
        }

        /**
         * Call codes shared by Stub and Proxy; both sides must use the same numbers, since a
         * renumbered code makes an incoming call run a different method.
         */
        static final int TRANSACTION_getVariantKeys = 1;

        static final int TRANSACTION_getVariantValue = 2;

        static final int TRANSACTION_getVariantSettableKey = 3;

        static final int TRANSACTION_getVariantCandidateValue = 4;

        static final int TRANSACTION_setVariantValue = 5;

        static final int TRANSACTION_variantContains = 6;

        static final int TRANSACTION_isVariantChanged = 7;

        private static class Proxy implements IVariantManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public java.util.List<String> getVariantKeys() throws RemoteException {
                // Obtaining the data Parcel with the target binder lets the Parcel be set up for
                // that binder before anything is written.
                Parcel _data = Parcel.obtain(this.asBinder());
                Parcel _reply = Parcel.obtain();
                java.util.List<String> _result;
                try {
                    // The interface token must be written first, because the Stub's
                    // enforceInterface reads it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a synchronous call that waits for the service to fill
                    // _reply.
                    mRemote.transact(Stub.TRANSACTION_getVariantKeys, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, so the result is
                    // only read after a successful call.
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getVariantValue(java.lang.String name) throws RemoteException {
                java.lang.String _result;
                Parcel _data = Parcel.obtain(this.asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token, to be read by the Stub's single readString for this
                    // code.
                    _data.writeString(name);
                    mRemote.transact(TRANSACTION_getVariantValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public java.util.List<String> getVariantSettableKey() throws RemoteException {
                Parcel _data = Parcel.obtain(this.asBinder());
                Parcel _reply = Parcel.obtain();
                java.util.List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVariantSettableKey, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.List<String> getVariantCandidateValue(java.lang.String name) throws RemoteException {
                Parcel _data = Parcel.obtain(this.asBinder());
                Parcel _reply = Parcel.obtain();
                java.util.List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_getVariantCandidateValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setVariantValue(java.lang.String name, java.lang.String value) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain(this.asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    // Value is written after name, matching the Stub's read order for this call.
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_setVariantValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readBoolean();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean variantContains(java.lang.String name) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain(this.asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_variantContains, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readBoolean();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isVariantChanged() throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain(this.asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isVariantChanged, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readBoolean();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public int getMaxTransactionId() {
            return 6;
        }
    }

    /**
     * Every query returns null or false, and asBinder returns null because no binder backs this
     * object.
     */
    public static class Default implements IVariantManager {
        @Override
        public java.util.List<String> getVariantKeys() throws RemoteException {
            return null;
        }

        @Override
        public java.lang.String getVariantValue(java.lang.String name) throws RemoteException {
            return null;
        }

        @Override
        public java.util.List<String> getVariantSettableKey() throws RemoteException {
            return null;
        }

        @Override
        public java.util.List<String> getVariantCandidateValue(java.lang.String name) throws RemoteException {
            return null;
        }

        @Override
        public boolean setVariantValue(java.lang.String name, java.lang.String value) throws RemoteException {
            return false;
        }

        @Override
        public boolean variantContains(java.lang.String name) throws RemoteException {
            return false;
        }

        @Override
        public boolean isVariantChanged() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    static final String DESCRIPTOR = "drarilix.variant.IVariantManager";

    public java.util.List<String> getVariantKeys() throws RemoteException;

    public java.lang.String getVariantValue(java.lang.String name) throws RemoteException;

    public java.util.List<String> getVariantSettableKey() throws RemoteException;

    public java.util.List<String> getVariantCandidateValue(java.lang.String name) throws RemoteException;

    /**
     * The boolean comes straight from the service's setVariantValue, carried back through the
     * reply Parcel.
     */
    public boolean setVariantValue(java.lang.String name, java.lang.String value) throws RemoteException;

    public boolean variantContains(java.lang.String name) throws RemoteException;

    /**
     * Takes no arguments, so the Proxy sends only the interface token for this call.
     */
    public boolean isVariantChanged() throws RemoteException;
}
