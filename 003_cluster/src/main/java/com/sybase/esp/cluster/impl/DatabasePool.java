package com.sybase.esp.cluster.impl;

import java.util.ArrayDeque;
import java.util.concurrent.Semaphore;

/**
 * Simple database pool that allows controlling the number of
 * concurrent database operations.
 *
 * @param <_T> pooled instance type.
 */

public class DatabasePool<_T>
{
    private DatabaseFactory<_T> m_factory;
    private Semaphore m_semaphore;
    private ArrayDeque<_T> m_pool;
    private Object m_mutex;
    private boolean m_shutdown;

    public DatabasePool(int concurrency, DatabaseFactory<_T> factory)
    {
        m_shutdown = false;
        m_factory = factory;
        // A concurrency of zero or less is raised to 1, so the pool always allows at least one
        // user.
        if (concurrency <= 0)
        {
            concurrency = 1;
        }

        // The semaphore is fair, so waiting callers get permits in the order they asked.
        m_semaphore = new Semaphore(concurrency, true);
        m_pool = new ArrayDeque<_T>(concurrency);
        m_mutex = new Object();
    }

    public _T acquire() throws DatabaseException
    {
        // This early check avoids blocking on the semaphore once the pool is shut down. The check
        // is repeated under the mutex.
        if (m_shutdown)
        {
            throw new DatabaseException("Cannot acquire pool object, pool has been shut down");
        }

        try
        {
            // The call blocks until a permit is free. The permit stays taken until release is
            // called.
            m_semaphore.acquire();

            synchronized (m_mutex)
            {
                if (m_shutdown)
                {
                    // Note that the pool could have been shut down
                    // between the outer if and this point.
                    throw new DatabaseException("Cannot acquire pool object, pool has been shut down");
                }

                if (!m_pool.isEmpty())
                {
                    // Pool is not empty, so we immediately return.
                    return m_pool.pop();
                }
            }
        }
        catch (InterruptedException e)
        {
            throw new DatabaseException("Could not acquire pool object, interrupted");
        }

        // If we make it here, then the pool is 'dry', so we must allocate a new instance.
        try
        {
            // Instances are created lazily, outside the mutex, so a slow connect does not block
            // other callers.
            return newInstance();
        }
        catch (DatabaseException e)
        {
            // Release semaphore in case of failure.
            m_semaphore.release();
            throw e;
        }
    }

    private _T newInstance() throws DatabaseException
    {
        return m_factory.newInstance();
    }

    /**
     * Swaps a broken instance for a new one. The caller keeps its permit; the returned instance is
     * used in place of the old one.
     */
    public _T replace(_T instance) throws DatabaseException
    {
        if (instance == null)
        {
            // This should not happen.
            return null;
        }

        // Close it so it will not be reused. If it cannot be closed, that is ok.
        try
        {
            m_factory.close(instance);
        }
        catch (DatabaseException e)
        {
            // ignored.
        }

        // After shutdown the old instance is still closed, but null is returned and the caller
        // must not use it.
        if (m_shutdown)
        {
            // The pool has been shut down, so no new instance is created.
            return null;
        }

        return newInstance();
    }

    /**
     * Get your instance back into the shared pool. Note that if you fail
     * to release an instance without having called {@link #shutdown}, you
     * are more than likely to hit deadlock problems very quickly.
     *
     * If the instance will no longer work with the database, use {@link #replace}.
     *
     * @param instance
     */

    public void release(_T instance)
    {
        // When acquire was called, the semaphore count went down by 1;
        // releasing the instance gives that permit back.
        if (instance != null)
        {
            if (m_shutdown)
            {
                // The pool has been shut down, so the given instance is closed.
                try
                {
                    m_factory.close(instance);
                }
                catch (DatabaseException e)
                {
                    // ignored.
                }

                m_semaphore.release();
            }

            synchronized (m_mutex)
            {
                m_pool.push(instance);
            }

            m_semaphore.release(); // accepts the instance for next acquire
        }
    }

    /**
     * Returns permits without returning an instance, for example after replace has returned null.
     */
    public void release(int instances)
    {
        m_semaphore.release(instances);
    }

    public void release()
    {
        m_semaphore.release(1);
    }

    /**
     * Marks the pool shut down and closes the idle instances. Instances still checked out are not
     * closed here.
     */
    public void shutdown()
    {
        synchronized (m_mutex)
        {
            m_shutdown = true;
            while (!m_pool.isEmpty())
            {
                // Make sure we close pre-created (and not used) entries.
                try
                {
                    m_factory.close(m_pool.pop());
                }
                catch (DatabaseException e)
                {
                    // ignored.
                }
            }
        }
    }
}
