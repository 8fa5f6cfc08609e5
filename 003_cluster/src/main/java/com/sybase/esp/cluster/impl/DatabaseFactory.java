package com.sybase.esp.cluster.impl;

/**
 * Lets DatabasePool create, close and check pooled instances without knowing their type.
 */
public interface DatabaseFactory<_T>
{
    /**
     * Creates a new instance.
     * @return the new instance.
     * @throws DatabaseException if the instance cannot be created.
     */
    public _T newInstance() throws DatabaseException;

    /**
     * Closes the given instance.
     * @param instance
     * @throws DatabaseException if the instance cannot be closed.
     */
    public void close(_T instance) throws DatabaseException;

    /**
     * Tells whether the given instance is closed.
     * @param instance
     * @return true if the instance is closed.
     */
    public boolean isClosed(_T instance);
}
