/*
 * Told when the client's manager is set and when it is cleared.
 */
package com.ksyun.family.service;

public interface ServiceManagerListener {
    
	public void onConnected();
	
	public void onDisconnected();

}
