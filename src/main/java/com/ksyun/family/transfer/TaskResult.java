/*
 * Carries one task's outcome to the Handler. It holds a status code (an HTTP status or an app code
 * such as 10002, 0 if unset), the response data on success, the Throwable on failure, an ErrorType
 * that defaults to SERVER_ERROR, and a showError flag that defaults to true. Tasks fill it through
 * setters before sendResult.
 */
package com.ksyun.family.transfer;

public class TaskResult {




    private int code;
    private Throwable error;
    private Object data;
    private ErrorType errorType = ErrorType.SERVER_ERROR;
    private boolean showError = true;

    public int getCode() {
        return code;
    }

    /**
     * 如果有错误，则获取错误信息
     */
    public Throwable getError() {
        return error;
    }

    /**
     * 如果成功，则获取返回对象
     */
    public Object getData() {
        return data;
    }

    /**
     * 返回发生错误的原因
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    public boolean isShowError() {
        return showError;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }
}
