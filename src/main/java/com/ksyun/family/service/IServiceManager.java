/*
 * Binder interface for a registry that stores service binders by name and looks them up by name.
 */
package com.ksyun.family.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IServiceManager extends IInterface {
    void addService(String name, IBinder service) throws RemoteException;

    IBinder getService(String name) throws RemoteException;
}
