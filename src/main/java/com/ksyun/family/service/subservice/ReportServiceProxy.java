/*
 * Sends IReportService calls to a binder in another process. It writes parcels in the layout that
 * IReportService$Stub.onTransact reads and recycles them in finally.
 */
package com.ksyun.family.service.subservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ReportServiceProxy implements IReportService {
    
    private IBinder mRemote;
    
    ReportServiceProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }
    
    public String getInterfaceDescriptor() {
        // This matches the interface token written below, which must equal the stub's DESCRIPTOR.
        return "com.ksyun.family.service.subservice.IReportService";
    }

    @Override
    public boolean isEnabled() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("com.ksyun.family.service.subservice.IReportService");
            mRemote.transact(IReportService$Stub.TRANSACTION_isEnabled, _data, _reply,
                    0);
            // readException rethrows any exception the remote side reported before the result is
            // read.
            _reply.readException();
            _result = 0 != _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
    
    @Override
    public void setEnable(boolean open) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.ksyun.family.service.subservice.IReportService");
            _data.writeInt(open?1:0);
            // FLAG_ONEWAY with a null reply returns without waiting, so a failure inside the
            // remote setEnable is not reported here.
            mRemote.transact(
                    IReportService$Stub.TRANSACTION_setEnable, _data, null,
                    IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

}
