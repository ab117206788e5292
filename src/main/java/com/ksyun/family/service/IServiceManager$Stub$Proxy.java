package com.ksyun.family.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side used when the binder lives in another process. It sends the Stub's
 * TRANSACTION_getService and TRANSACTION_addService codes.
 */
class IServiceManager$Stub$Proxy implements IServiceManager {
    private IBinder mRemote;

    IServiceManager$Stub$Proxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public void addService(String name, IBinder service) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.ksyun.family.service.IServiceManager");
            data.writeString(name);
            data.writeStrongBinder(service);
            // One-way, so this returns without waiting. Remote exceptions are never
            // reported back, and no reply parcel is needed.
            this.mRemote.transact(IServiceManager$Stub.TRANSACTION_addService, data, null, IBinder.FLAG_ONEWAY);
            return;
        } finally {
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    public String getInterfaceDescriptor() {
        return "com.ksyun.family.service.IServiceManager";
    }

    @Override
    public IBinder getService(String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.ksyun.family.service.IServiceManager");
            data.writeString(name);
            // Synchronous call. readException() rethrows any exception the remote side wrote
            // before the binder is read.
            this.mRemote.transact(IServiceManager$Stub.TRANSACTION_getService, data, reply, 0);
            reply.readException();
            return reply.readStrongBinder();
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }
}
