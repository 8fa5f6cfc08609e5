/*
 * Wraps a JDBC connection opened through DriverManager with auto-commit turned off. The nested
 * Factory implements DatabaseFactory, so code that works through that interface can create these
 * connections, test whether they are closed, and close them.
 */
package com.sybase.esp.cluster.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseConnection
{
    private Connection m_connection;

    public DatabaseConnection(String url, Properties info) throws DatabaseException
    {
        try
        {
            m_connection = DriverManager.getConnection(url, info);
            // With auto-commit off, every statement stays in an open transaction until the caller
            // commits or rolls back on connection(). Nothing here does either.
            m_connection.setAutoCommit(false);
        }
        catch (SQLException e)
        {
            // An SQLException from either opening the connection or setting auto-commit is
            // rethrown as DatabaseException, with the original as its cause.
            throw new DatabaseException("Could not create database connection", e);
        }
    }

    public DatabaseConnection(String url, String user, String password) throws DatabaseException
    {
        try
        {
            m_connection = DriverManager.getConnection(url, user, password);
            m_connection.setAutoCommit(false);
        }
        catch (SQLException e)
        {
            throw new DatabaseException("Could not create database connection", e);
        }
    }

    public Connection connection()
    {
        return m_connection;
    }

    /**
     * Keeps a URL and connection properties, and each newInstance call opens a new connection with
     * them.
     */
    public static class Factory implements DatabaseFactory<DatabaseConnection>
    {
        private String m_url;
        private Properties m_info;

        public Factory(String url, String user, String password)
        {
            m_url = url;
            m_info = new Properties();
            // Properties.setProperty rejects null, so user and password must both be non-null.
            m_info.setProperty("user", user);
            m_info.setProperty("password", password);
        }

        public Factory(String url, Properties info)
        {
            m_url = url;
            // The given properties become the defaults of a new Properties object rather than
            // being copied entry by entry, so lookups fall through to them.
            m_info = new Properties(info);
        }

        @Override
        public DatabaseConnection newInstance() throws DatabaseException
        {
            return new DatabaseConnection(m_url, m_info);
        }

        @Override
        public boolean isClosed(DatabaseConnection instance)
        {
            try
            {
                // If checking the state itself fails, the connection is closed quietly and
                // reported as closed, so it is not handed out again.
                return instance.m_connection.isClosed();
            }
            catch (SQLException e)
            {
                try
                {
                    instance.m_connection.close();
                }
                catch (SQLException e1)
                {
                    // ignore
                }
            }

            return true;
        }

        @Override
        public void close(DatabaseConnection instance) throws DatabaseException
        {
            try
            {
                // A failure to close is rethrown as DatabaseException, with the SQLException as
                // its cause.
                instance.m_connection.close();
            }
            catch (SQLException e)
            {
                throw new DatabaseException("Error closing database connection", e);
            }
        }
    }
}
