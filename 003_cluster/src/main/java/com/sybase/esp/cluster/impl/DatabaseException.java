/*
 * A checked exception for database failures, which can carry a message, an underlying cause, or
 * both.
 */
package com.sybase.esp.cluster.impl;

public class DatabaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message)
    {
        super(message);
    }

    public DatabaseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DatabaseException(Throwable cause)
    {
        super(cause);
    }
}
