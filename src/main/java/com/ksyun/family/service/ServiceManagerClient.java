/*
 * Gives callers an IServiceManager in one of two ways, chosen at construction from the name of the
 * running process. In the service process it wraps a local ServiceManagerNative directly. In any
 * other process it binds to KscService, and ServiceManagerConnection later fills in manager, runs
 * pendingTasks and tells the listener. Callers reach the manager through requireManager, which
 * fails fast when the manager is absent or its binder has died.
 */
package com.ksyun.family.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.log.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 提供一些KscService中存在服务的相关接口
 *
 */
public class ServiceManagerClient {
    
    public ServiceManagerClient(Context context, ServiceManagerListener listener) {
        this.context = context;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                activityManager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo self = null;
        int pid = Process.myPid();
        // Finds this process's entry by pid. If none matches, self stays null and the client binds
        // like an ordinary app process.
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.pid == pid) {
                self = info;
                break;
            }
        }
        // A process whose name differs from the package name counts as the service process; for
        // example, pkg:remote under package pkg.
        boolean isService =
                self == null ? false : !TextUtils.equals(self.processName,
                        context.getPackageName());
        if (self != null) {
            LogUtil.verbose("ServiceManager", "Process: "
                    + self.processName + " started");
        }

        if (isService) {
            manager = new ServiceManagerNative(context);
        } else {
            // The listener is stored only on the binding path, so in the service process it is
            // never called.
            this.listener = listener;
            context.bindService(
                    new Intent(context, KscService.class).setAction("bindServiceManager"),
                    connection, Context.BIND_AUTO_CREATE);
            this.disconnected = false;
        }
    }
    
    private IServiceManager requireManager() {
        IServiceManager current = this.manager;
        if (current == null) {
            throw new IllegalStateException("ServiceManagerService not conneceted.");
        }
        IBinder binder = current.asBinder();
        // Rejects a null binder and a proxy whose remote process has died.
        if (binder == null || !binder.isBinderAlive()) {
            throw new IllegalStateException("ServiceManager has dead.");
        } else {
            return current;
        }
    }
    
    public IServiceManager getManager() {
        return requireManager();
    }
    
    /**
     * 将服务增加到 服务关联进程中
     * @param service 
     */
    public void addService(IBinder service) {
        try {
            // Registers the binder under its own interface descriptor. A RemoteException is logged
            // and swallowed, but the IllegalStateException from requireManager still propagates.
            requireManager().addService(service.getInterfaceDescriptor(), service);
        } catch (RemoteException e) {
            LogUtil.error("ServiceManager", "error in addService", e);
        }
    }
    
    /**
     * 清除服务，只有采用了服务关联进程才可以进行调用
     */
    public void clearAll(){
        IServiceManager manager = requireManager();
        if (!(manager instanceof ServiceManagerNative)) {
            throw new UnsupportedOperationException(
                    "Only call this method in Service Porcess");
        } else {
            ((ServiceManagerNative) manager).clearAll();
        }
    }

    private final Context context;
    private final ServiceConnection connection = new ServiceManagerConnection(this);
    ServiceManagerListener listener;
    volatile IServiceManager manager;
    final HashMap serviceCache = new HashMap();
    final LinkedList pendingTasks = new LinkedList();
    boolean disconnected;
}
