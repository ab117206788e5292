/*
 * The on/off switch for log collection, reachable in the same process or from another process
 * through the stub and the proxy.
 */
package com.ksyun.family.service.subservice;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 
 * 设置日志信息的收集开关，以AIDL的机制进行实现
 *
 */
public interface IReportService extends IInterface {

    boolean isEnabled() throws RemoteException;
    
    
     /**
     * 设置收集信息的开关
     * @param open true为开启
     * @throws RemoteException
     */
    void setEnable(boolean open) throws RemoteException;  
}
