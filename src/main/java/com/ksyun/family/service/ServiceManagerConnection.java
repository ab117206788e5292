/*
 * Applies bind and unbind callbacks to a ServiceManagerClient: it swaps the client's manager,
 * clears its service cache and tells its listener, changing that state while holding the client's
 * lock.
 */
package com.ksyun.family.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.sybedor.android.log.LogUtil;

class ServiceManagerConnection implements ServiceConnection {
    ServiceManagerConnection(ServiceManagerClient client) {
        this.client = client;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtil.debug("ServiceManager", "ServiceManager connected");
        synchronized (client) {
            client.serviceCache.clear();
            // The manager is set before the listener and the queued tasks run, so both can call
            // requireManager.
            client.manager = IServiceManager$Stub.asInterface(service);
            if (client.listener != null) {
                client.listener.onConnected();
            }
            // Tasks run in FIFO order on the callback thread while the client lock is held.
            while (!client.pendingTasks.isEmpty()) {
                PendingTask task = (PendingTask) client.pendingTasks.removeFirst();
                task.execute(client);
            }
        }
        try {
            client.notify();
        } catch (Exception e) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.debug("ServiceManager", "ServiceManager disconnected");
        synchronized (client) {
            client.disconnected = true;
            // While manager is null, requireManager throws until the next connection.
            client.manager = null;
        }
        client.serviceCache.clear();
        if (client.listener != null) {
            client.listener.onDisconnected();
        }
    }
    
    final ServiceManagerClient client;
}
