/*
 * Deferred work that ServiceManagerConnection runs in queue order once it connects.
 */
package com.ksyun.family.service;

public interface PendingTask {
    void execute(ServiceManagerClient client);
}
