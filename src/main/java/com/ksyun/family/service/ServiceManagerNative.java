/*
 * Binder registry that keeps service binders in a map by name. A second addService under the same
 * name replaces the first binder, and getService returns null for an unknown name.
 */
package com.ksyun.family.service;

import android.content.Context;
import android.os.IBinder;

import java.util.HashMap;

public class ServiceManagerNative extends IServiceManager$Stub
{
    private HashMap mServices = new HashMap();

    public ServiceManagerNative(Context context)
    {
    }

    @Override
    public void addService(String name, IBinder svc)
    {
        mServices.put(name, svc);
    }

    public void clearAll()
    {
        mServices.clear();
    }

    @Override
    public IBinder getService(String name)
    {
        return (IBinder)mServices.get(name);
    }

    public void removeService(String name)
    {
        mServices.remove(name);
    }
}
