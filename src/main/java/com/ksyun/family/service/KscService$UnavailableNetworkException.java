/*
 * Checked exception offering the four usual constructors, which all forward their message and
 * cause to Exception unchanged and add no fields.
 */
package com.ksyun.family.service;

public class KscService$UnavailableNetworkException extends Exception
{
    private static final long serialVersionUID = 6930234327989689675L;

    public KscService$UnavailableNetworkException()
    {
    }

    public KscService$UnavailableNetworkException(String detailMessage)
    {
        super(detailMessage);
    }

    public KscService$UnavailableNetworkException(Throwable throwable)
    {
        super(throwable);
    }

    public KscService$UnavailableNetworkException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
