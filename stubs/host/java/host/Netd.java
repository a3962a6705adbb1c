/*
 * Host stand-in: netd, served as "netd". It holds eth1 with its flags and addresses, answers the
 * calls that the services make, and tells its listeners of each address it adds, as netd does.
 * It touches no network.
 */
package host;

import android.net.INetd;
import android.net.INetdUnsolicitedEventListener;
import android.net.InterfaceConfigurationParcel;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Netd extends INetd.Default {
    private final Binder mBinder = new Binder();
    private final List<INetdUnsolicitedEventListener> mListeners = new ArrayList<>();
    private String[] mFlags = {"up"};
    private final Set<String> mAddresses = new LinkedHashSet<>();

    Netd() {
        mBinder.attachInterface(this, INetd.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public String[] interfaceGetList() {
        HeadUnit.println("netd: interfaceGetList");
        // Only eth1 is ever listed, unlike netd, which lists every interface the host has.
        return new String[] {"eth1"};
    }

    @Override
    public InterfaceConfigurationParcel interfaceGetCfg(String ifName) {
        HeadUnit.println("netd: interfaceGetCfg " + ifName + " flags " + String.join(",", mFlags)
                + " addresses " + mAddresses);
        // The parcel leaves ipv4Addr and prefixLength unset, unlike netd, which fills them in with
        // the interface's address.
        InterfaceConfigurationParcel cfg = new InterfaceConfigurationParcel();
        cfg.ifName = ifName;
        cfg.flags = mFlags.clone();
        return cfg;
    }

    @Override
    public void interfaceSetCfg(InterfaceConfigurationParcel cfg) throws RemoteException {
        HeadUnit.println("netd: interfaceSetCfg " + cfg.ifName + " " + cfg.ipv4Addr + "/"
                + cfg.prefixLength + " " + String.join(",", cfg.flags));
        mFlags = cfg.flags.clone();
        addAddress(cfg.ifName, cfg.ipv4Addr + "/" + cfg.prefixLength);
    }

    @Override
    public void interfaceAddAddress(String ifName, String addrString, int prefixLength)
            throws RemoteException {
        HeadUnit.println("netd: interfaceAddAddress " + ifName + " " + addrString + "/"
                + prefixLength);
        addAddress(ifName, addrString + "/" + prefixLength);
    }

    @Override
    public void registerUnsolicitedEventListener(INetdUnsolicitedEventListener listener) {
        HeadUnit.println("netd: registerUnsolicitedEventListener");
        mListeners.add(listener);
    }

    private void addAddress(String ifName, String address) throws RemoteException {
        if (mAddresses.add(address)) {
            for (INetdUnsolicitedEventListener listener : mListeners) {
                listener.onInterfaceAddressUpdated(address, ifName, 0, 0);
            }
        }
    }
}
