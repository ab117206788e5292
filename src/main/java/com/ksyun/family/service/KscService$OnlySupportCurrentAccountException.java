/*
 * Checked exception with the four usual constructors, each passing its message and cause straight
 * to Exception; it adds no state beyond the serialization id.
 */
package com.ksyun.family.service;

public class KscService$OnlySupportCurrentAccountException extends Exception
{
    private static final long serialVersionUID = 6930234327989689675L;

    public KscService$OnlySupportCurrentAccountException()
    {
    }

    public KscService$OnlySupportCurrentAccountException(String detailMessage)
    {
        super(detailMessage);
    }

    public KscService$OnlySupportCurrentAccountException(Throwable throwable)
    {
        super(throwable);
    }

    public KscService$OnlySupportCurrentAccountException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
