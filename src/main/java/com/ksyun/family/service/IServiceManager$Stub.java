/*
 * Server-side Binder base for a registry that maps names to binders. The constructor attaches this
 * object under the descriptor, so asInterface returns the object itself for a binder from the same
 * process, and calls go straight to it. A binder from another process is wrapped in the proxy.
 * onTransact unpacks incoming parcels for the two transaction codes and hands them to the abstract
 * getService and addService that subclasses implement.
 */
package com.ksyun.family.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IServiceManager$Stub extends Binder
        implements IServiceManager {
    private static final String DESCRIPTOR = "com.ksyun.family.service.IServiceManager";
    public static final int TRANSACTION_addService = 2;
    public static final int TRANSACTION_getService = 1;

    public IServiceManager$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null, and the instanceof check rejects a local interface of another type
     * that is registered under the same descriptor.
     */
    public static IServiceManager asInterface(IBinder binder) {
        if (binder == null)
            return null;
        IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
        if ((localInterface != null) && (localInterface instanceof IServiceManager)) {
            return (IServiceManager) localInterface;
        }
        return new IServiceManager$Stub$Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        IBinder service;
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            // The no-exception marker is written before the binder, matching the proxy, which
            // reads the exception header first.
            case TRANSACTION_getService:
                data.enforceInterface(DESCRIPTOR);
                service = getService(data.readString());
                reply.writeNoException();
                reply.writeStrongBinder(service);
                return true;
            // Nothing is written to reply, because the proxy sends addService one-way with no
            // reply parcel.
            case TRANSACTION_addService:
                data.enforceInterface(DESCRIPTOR);
                addService(data.readString(), data.readStrongBinder());
                return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
