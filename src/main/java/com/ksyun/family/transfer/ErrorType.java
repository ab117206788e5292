/*
 * Says whether a task failed inside the app or at the server.
 */
package com.ksyun.family.transfer;

public enum ErrorType {
    APP_ERROR, SERVER_ERROR;
}
