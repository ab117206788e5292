/*
 * Receives IReportService calls over Binder and turns them into calls on the subclass's isEnabled
 * and setEnable. asInterface returns the local object when the binder lives in this process.
 * Otherwise it wraps the binder in ReportServiceProxy, whose transaction codes and parcel layout
 * must match onTransact.
 */
package com.ksyun.family.service.subservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 
 * IReportService 的 Binder 端基类，配合 IReportService 使用
 *
 */
public abstract class IReportService$Stub extends Binder implements IReportService{
    private static final String DESCRIPTOR = 
            "com.ksyun.family.service.subservice.IReportService";
    
    /**
     * ReportServiceProxy uses these same codes, so renumbering one side breaks calls from the
     * other.
     */
    static final int TRANSACTION_setEnable = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;

    /** Construct the stub and attach it to the interface. */
    public IReportService$Stub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    public static IReportService asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin != null) && (iin instanceof IReportService))) {
            return ((IReportService) iin);
        }
        return new ReportServiceProxy(obj);
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
        case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
        case TRANSACTION_isEnabled:
            // enforceInterface rejects a parcel whose interface token is not DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            boolean _result = this.isEnabled();
            reply.writeNoException();
            // The result goes back as 1 or 0 after the no-exception header, which is the layout
            // the proxy reads.
            reply.writeInt((_result ? 1 : 0));
            return true;
        case TRANSACTION_setEnable:
            data.enforceInterface(DESCRIPTOR);
            boolean _arg0;
            _arg0 = (0 != data.readInt());
            this.setEnable(_arg0);
            // No reply is written because the proxy sends setEnable one-way with a null reply.
            return true;
        default:
            return super.onTransact(code, data, reply, flags);
        }
    }

}
