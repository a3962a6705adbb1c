/*
 * Keeps one BinderInterface entry per remote binder, each linked to that binder's death.
 * addBinder, removeBinder, clear and the death callback all change the map under the container's
 * lock, and getInterfaces hands out a snapshot.
 */
package com.drarilix.audio.util;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds binder interfaces by their binder, so that a fresh proxy of the same binder finds its
 * entry. A client whose binder dies drops out.
 */
public class BinderInterfaceContainer<T extends IInterface> {

    /**
     * Entry and death recipient in one object; it keeps its container so that a death notice can
     * remove its own entry.
     */
    public static class BinderInterface<T extends IInterface> implements IBinder.DeathRecipient {
        public final T binderInterface;
        private final BinderInterfaceContainer<T> mContainer;

        private BinderInterface(BinderInterfaceContainer<T> container, T binderInterface) {
            mContainer = container;
            this.binderInterface = binderInterface;
        }

        @Override
        public void binderDied() {
            mContainer.removeBinder(binderInterface);
        }
    }

    private final Map<IBinder, BinderInterface<T>> mBinders = new HashMap<>();

    public synchronized void addBinder(T binderInterface) {
        IBinder binder = binderInterface.asBinder();
        // A second add of the same binder is ignored, and the first entry stays.
        if (mBinders.containsKey(binder)) {
            return;
        }
        BinderInterface<T> entry = new BinderInterface<>(this, binderInterface);
        try {
            // Linking comes before put, so a binder that is already dead never enters the map.
            binder.linkToDeath(entry, 0);
        } catch (RemoteException e) {
            // Already dead
            return;
        }
        mBinders.put(binder, entry);
    }

    public synchronized void removeBinder(T binderInterface) {
        IBinder binder = binderInterface.asBinder();
        BinderInterface<T> entry = mBinders.remove(binder);
        if (entry != null) {
            binder.unlinkToDeath(entry, 0);
        }
    }

    public synchronized Collection<BinderInterface<T>> getInterfaces() {
        // This is a copy, so callers can loop over it without the lock while deaths still remove
        // entries.
        return new ArrayList<>(mBinders.values());
    }

    public synchronized void clear() {
        for (Map.Entry<IBinder, BinderInterface<T>> entry : mBinders.entrySet()) {
            entry.getKey().unlinkToDeath(entry.getValue(), 0);
        }
        mBinders.clear();
    }
}
