package com.sybase.esp.jdbc;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class EspSimpleDataSource implements DataSource
{
    static
    {
        try
        {
            // Loading Driver runs its static initializer, which registers a Driver instance with
            // DriverManager so the jdbc:esp URLs built in getConnection can be resolved.
            Class.forName("com.sybase.esp.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            System.err.println("Esp jdbc driver not found");
        }
    }

    public static enum AuthenticationType
    {
        /**
         * These strings are the values stored under the auth property, and Driver's
         * createCredentials matches them ignoring case, mapping "USER" to user/password login and
         * "RSA" to keystore login.
         */
        USER_PASSWORD("USER"), RSA("RSA");

        final String m_string;

        @Override
        public String toString()
        {
            return m_string;
        }

        /**
         * Matching ignores case, so "rsa" and "RSA" both give RSA. A null string throws
         * NullPointerException and any other text throws IllegalArgumentException.
         */
        static AuthenticationType parseString(String string)
        {
            AuthenticationType ret;

            if (string.equalsIgnoreCase("RSA"))
            {
                ret = AuthenticationType.RSA;
            }
            else if (string.equalsIgnoreCase("USER"))
            {
                ret = AuthenticationType.USER_PASSWORD;
            }
            else
                throw new IllegalArgumentException("Unrecognized authentication type");

            return ret;
        }

        private AuthenticationType(String string)
        {
            m_string = string;
        }
    }

    final PGSimpleDataSource m_source = new PGSimpleDataSource();
    final Properties m_props = new Properties();

    /**
     * These defaults are used in the URL whenever setServer is never called.
     */
    String m_serverName = "localhost";
    int m_serverPort = 19011;
    String m_workspace = null;
    String m_project = null;

    public EspSimpleDataSource()
    {
    }

    public AuthenticationType getAuthentication()
    {
        // If setAuthentication was never called, this is null and parseString throws
        // NullPointerException.
        String type = m_props.getProperty(Driver.PROPERTY_AUTHTYPE);
        return AuthenticationType.parseString(type);
    }

    public void setAuthentication(AuthenticationType type)
    {
        m_props.setProperty(Driver.PROPERTY_AUTHTYPE, type.toString());
    }

    /**
     * Neither argument may be null, because Properties.setProperty rejects null values.
     */
    public void setKeystore(String filename, String password)
    {
        m_props.setProperty(Driver.PROPERTY_KEYSTORE, filename);
        m_props.setProperty(Driver.PROPERTY_KEYSTORE_PASSWORD, password);
    }

    public String getKeystore()
    {
        return m_props.getProperty(Driver.PROPERTY_KEYSTORE);
    }

    public String getStorePassword()
    {
        return m_props.getProperty(Driver.PROPERTY_KEYSTORE_PASSWORD);
    }

    public boolean getSsl()
    {
        String enabled = m_props.getProperty(Driver.PROPERTY_SSL);
        // Boolean.parseBoolean returns false for null, so an unset ssl property reads as false.
        // Only "true", in any case, gives true.
        return Boolean.parseBoolean(enabled);
    }

    public void setSsl(boolean state)
    {
        // The value is stored as "true" or "false". Driver.parseUrl puts SSL into the project URI
        // only when this value equals "true" ignoring case.
        m_props.setProperty(Driver.PROPERTY_SSL, Boolean.toString(state));
    }

    public String getUser()
    {
        return m_props.getProperty(Driver.PROPERTY_USER);
    }

    public void setUser(String user)
    {
        m_props.setProperty(Driver.PROPERTY_USER, user);
    }

    public void setPassword(String password)
    {
    	m_props.setProperty(Driver.PROPERTY_PASSWORD, password);
    }

    public void setServer(String host, int port)
    {
        m_serverName = host;
        m_serverPort = port;
    }

    public String getServerHost()
    {
        return m_serverName;
    }

    public int getServerPort()
    {
        return m_serverPort;
    }

    public void setProject(String workspace, String project)
    {
        m_workspace = workspace;
        m_project = project;
    }

    public String getWorkspace()
    {
        return m_workspace;
    }

    public String getProject()
    {
        return m_project;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException
    {
        return m_source.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException
    {
        m_source.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException
    {
        m_source.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException
    {
        return m_source.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new SQLException("Method not implemented");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new SQLException("Method not implemented");
    }

    @Override
    public java.sql.Connection getConnection() throws SQLException
    {
        // These checks are needed because String.format would otherwise put the text "null" into
        // the URL path, and parseUrl would accept it as a name.
        if (null == m_workspace || null == m_project)
        {
            throw new SQLException("Invalid workspace and/or project");
        }
        java.sql.Connection ret = DriverManager.getConnection(String.format("jdbc:esp://%s:%d/%s/%s", m_serverName, m_serverPort, m_workspace, m_project), m_props);
        return ret;
    }

    @Override
    public java.sql.Connection getConnection(String username, String password) throws SQLException
    {
        if (null == m_workspace || null == m_project)
        {
            throw new SQLException("Invalid workspace and/or project");
        }
        // The credentials are also written into the shared m_props, so later calls to the
        // no-argument getConnection reuse them.
        m_props.setProperty(Driver.PROPERTY_USER, username);
        m_props.setProperty(Driver.PROPERTY_PASSWORD, password);
        // The clone gives the driver its own Properties object for this call.
        Properties props = (Properties) m_props.clone();
        props.setProperty(Driver.PROPERTY_USER, username);
        props.setProperty(Driver.PROPERTY_PASSWORD, password);
        java.sql.Connection ret = DriverManager.getConnection(String.format("jdbc:esp://%s:%d/%s/%s", m_serverName, m_serverPort, m_workspace, m_project), props);
        return ret;
    }
}
