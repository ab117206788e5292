package com.ksyun.family.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.sybedor.android.log.LogUtil;

class ServiceManagerConnection implements ServiceConnection {
    ServiceManagerConnection(ServiceManagerClient client) {
        this.manager = client;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtil.debug("ServiceManager", "ServiceManager connected");
        // Holding the client lock keeps cache reset, manager assignment and queue draining atomic
        // with respect to other holders of that lock.
        synchronized (manager) {
            manager.serviceCache.clear();
            manager.manager = IServiceManager$Stub.asInterface(service);
            if (manager.listener != null) {
                // The listener hears onConnected before any queued task runs.
                manager.listener.onConnected();
            }
            // Tasks run in FIFO order with the lock held and manager already set, so a task may
            // call requireManager.
            while (!manager.pendingTasks.isEmpty()) {
                PendingTask task = (PendingTask) manager.pendingTasks.removeFirst();
                task.execute(manager);
            }
        }
        try {
            manager.notify();
        } catch (Exception e) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.debug("ServiceManager", "ServiceManager disconnected");
        // After this, requireManager throws until the service reconnects.
        synchronized (manager) {
            manager.disconnected = true;
            manager.manager = null;
        }
        manager.serviceCache.clear();
        // The listener is notified outside the client lock.
        if (manager.listener != null) {
            manager.listener.onDisconnected();
        }
    }
    
    final ServiceManagerClient manager;
}
