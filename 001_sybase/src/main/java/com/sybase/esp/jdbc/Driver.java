package com.sybase.esp.jdbc;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.internal.CertTrustProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

public class Driver implements java.sql.Driver {
    java.sql.Driver m_posgresqlDriver;
    /**
     * Written by every successful parseUrl call, including the one inside acceptsURL. connect
     * copies the value left by its own parseUrl call while holding the instance lock, so
     * concurrent calls on one instance do not see each other's project URI.
     */
    Uri m_projectUrl = null;

    static final String PROPERTY_USER = "user";
    static final String PROPERTY_PASSWORD = "password";
    static final String PROPERTY_KEYSTORE = "keystore";
    static final String PROPERTY_KEYSTORE_PASSWORD = "storepass";
    static final String PROPERTY_SSL = "ssl";
    static final String PROPERTY_AUTHTYPE = "auth";

    static final String VALUE_AUTHNONE = "NONE";
    static final String VALUE_AUTHRSA = "RSA";
    static final String VALUE_AUTHUSER = "USER";
    static final String VALUE_AUTHKERBEROS = "KERBEROS";

    public Driver() throws SQLException {
        // Fails with SQLException if no driver has registered for "jdbc:postgresql", which is why
        // the static block loads org.postgresql.Driver before constructing this class.
        m_posgresqlDriver = java.sql.DriverManager.getDriver("jdbc:postgresql:");
    }

    /**
     * Each row is {key, required, description, optional choices}. getPropertyInfo casts by
     * position, so rows must keep this order and types.
     */
    static final Object[][] m_ourProperties = {
        {PROPERTY_AUTHTYPE, false, "Authentication type to use", new String[] {VALUE_AUTHNONE.toLowerCase(), VALUE_AUTHUSER.toLowerCase(), VALUE_AUTHRSA.toLowerCase()}},
        {PROPERTY_KEYSTORE, false, "Keystore file containing private key in JKS format"},
        {PROPERTY_KEYSTORE_PASSWORD, false, "Keystore file password"},
    };
    static {
        try {
            Class.forName("org.postgresql.Driver");
            // Registration failures are only printed, so a missing PostgreSQL driver shows up
            // later as no suitable driver for jdbc:esp URLs.
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public java.sql.Connection connect(String url, Properties info) throws SQLException
    {
        // First call parseUrl to check the URL and generate the properties
        Properties props;
        Uri projectUrl;
        // parseUrl merges info with any query parameters and sets m_projectUrl, which is copied
        // for the SDK calls below.
        synchronized (this)
        {
            props = parseUrl(url, info);
            projectUrl = m_projectUrl;
        }
        if (null == props)
        {
            // Bad url
            throw new SQLException("Invalid uri");
        }

        Project project = null;

        try
        {
            // Create the credentials for this connection
            Credentials credentials = createCredentials(props);

            // Acquire a SessionId for this connection.  It is also used as the user name for the internal driver below
            String sessionId = SDK.getSessionId(projectUrl, credentials);

            // Open the Project for this session.
            project = SDK.getInstance().getProject(projectUrl, credentials);
            // Waits up to 60000 ms for the project to connect. The deployment read next supplies
            // the gateway host, SQL port and SSL flag.
            project.connect(60000);
            Project.Deployment pd = project.getCurrentDeployment();

            // If SSL is enabled, set the relevant postgres property
            if (pd.isSslEnabled())
                props.put(Driver.PROPERTY_SSL, "true");

            // Build a new URL for the internal postgres jdbc driver
            String pgUrl = String.format("jdbc:postgresql://%s:%d/database", pd.getGatewayHost(), pd.getSqlPort());

            // Set the username to the sessionId and password "pass" for the internal driver.
            props.remove(Driver.PROPERTY_USER);
            // The inner PostgreSQL connection logs in with the session id as user name and a fixed
            // password. The caller's original credentials were already used for the SDK session.
            props.put(Driver.PROPERTY_USER, sessionId);
            props.remove(Driver.PROPERTY_PASSWORD);
            props.put(Driver.PROPERTY_PASSWORD, "pass");

            // Ensure that the Security provider necessary for SSL connections is installed before calling into the internal postgres jdbc driver.
            if (null != props.get(Driver.PROPERTY_SSL))
            {
                // The trust provider is installed at most once per process, guarded by the shared
                // flag in SDK.
                if (props.getProperty(Driver.PROPERTY_SSL).equalsIgnoreCase("true"))
                    if (!SDK.g_sslProviderInstalled.get())
                        CertTrustProvider.install(SDK.g_sslProviderInstalled);
            }

            // Create the connection using the internal postgres driver
            java.sql.Connection source = m_posgresqlDriver.connect(pgUrl, props);

            // Create our wrapper object and return
            return new Connection(source, sessionId);
        }
        catch (LoginException e)
        {
            // Each SDK failure is wrapped unchanged as the cause, so callers only ever see
            // SQLException.
            throw new SQLException(e);
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
        catch (EntityNotFoundException e)
        {
            throw new SQLException(e);
        }
        catch (ServerErrorException e)
        {
            throw new SQLException(e);
        }
        finally
        {
            // The project handle is needed only to read the deployment. It is closed on success
            // and failure alike, and the returned connection does not depend on it.
            if (null != project)
            {
                if (project.isConnected())
                {
                    try
                    {
                        project.close();
                    }
                    catch (IOException e)
                    {
                        // ignore
                    }
                }
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        boolean accept = true; // Optimistically assume we will accept the url
        Properties props;
        // Parsing a URL here also overwrites m_projectUrl as a side effect.
        props = parseUrl(url, null);

        if (null == props)
        {
            accept = false;
        }

        return accept;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        // Construct a chain of properties adding our layer outermost
        Properties chain = new Properties(info);

        // Load the properties from the URL
        Properties fromUrl = parseUrl(url, chain);
        // A URL that fails to parse still yields the driver properties, with values taken only
        // from info.
        if (null != fromUrl)
        {
            chain.putAll(fromUrl);
        }

        // Get the internal jdbc driver property info
        DriverPropertyInfo info1[] = m_posgresqlDriver.getPropertyInfo(url, info);

        // Stuff these into a list, because we're not sure how many additional properties we will be adding
        List<DriverPropertyInfo> list = new ArrayList<>();
        for (DriverPropertyInfo i : info1)
        {
            list.add(i);
        }

        // Add our additional properties, taking their values from the chain set of Properties.
        for (Object[] ours : m_ourProperties)
        {
            String key = (String) ours[0];

            DriverPropertyInfo driverPropInfo = new DriverPropertyInfo((String) ours[0], chain.getProperty(key));
            driverPropInfo.required = (Boolean) ours[1];
            driverPropInfo.description = (String) ours[2];
            if (ours.length > 3)
            {
                // Only rows with a fourth element carry a choices list; currently that is the auth
                // row only.
                driverPropInfo.choices = (String[]) ((String[]) ours[3]);
            }
            list.add(driverPropInfo);
        }

        DriverPropertyInfo ret[] = list.toArray(new DriverPropertyInfo[0]);
        return ret;
    }

    @Override
    public int getMajorVersion()
    {
        // Our major version equals the major version of the Internal jdbc driver
        return m_posgresqlDriver.getMajorVersion();
    }

    @Override
    public int getMinorVersion()
    {
        // Our minor version equals the minor version of the Internal jdbc driver
        return m_posgresqlDriver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant()
    {
        // We are as compliant as the internal jdbc driver
        return m_posgresqlDriver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // Returns null instead of throwing SQLFeatureNotSupportedException.
        return null;
    }

    Credentials createCredentials(Properties info) throws SQLException
    {
        // Default to USER_PASSWORD
        Credentials.Type authtype = Credentials.Type.USER_PASSWORD;

        String authString = info.getProperty(PROPERTY_AUTHTYPE);

        // An absent auth property keeps the USER_PASSWORD default. "none" is advertised in
        // getPropertyInfo but is rejected here.
        if (null == authString || VALUE_AUTHUSER.equalsIgnoreCase(authString))
        {
            authtype = Credentials.Type.USER_PASSWORD;
        }
        else if (VALUE_AUTHRSA.equalsIgnoreCase(authString))
        {
            authtype = Credentials.Type.SERVER_RSA;
        }
        else if (VALUE_AUTHKERBEROS.equalsIgnoreCase(authString))
        {
            authtype = Credentials.Type.KERBEROS;
        }
        else
        {
            throw new SQLException("Unrecognized authentication type");
        }

        Credentials.Builder builder = null;

        switch (authtype)
        {
        case SERVER_RSA:
        {
            builder = new Credentials.Builder(authtype);
            String value = info.getProperty(PROPERTY_KEYSTORE);
            String user = info.getProperty(PROPERTY_USER);
            if (null == value || null == user)
            {
                throw new SQLException("Invalid username or keystore");
            }
            else
            {
                File k = new File(value);
                // A missing keystore password is passed as an empty string.
                String p = info.getProperty(PROPERTY_KEYSTORE_PASSWORD, "");
                try
                {
                    builder.setKeystore(k, p);
                }
                catch (FileNotFoundException e)
                {
                    throw new SQLException(e);
                }
                builder.setUser(user);
            }
            break;
        }
        case USER_PASSWORD:
        {
            String user = info.getProperty(PROPERTY_USER);
            String password = info.getProperty(PROPERTY_PASSWORD);
            if (null == user || null == password)
            {
                throw new SQLException("Invalid username or password");
            }
            else
            {
                builder = new Credentials.Builder(authtype);
                builder.setUser(user);
                builder.setPassword(password);
            }
            break;
        }
        case PROJECT_RSA:
        {
            throw new SQLException("Unsupported authentication mode");
        }
        case KERBEROS:
        // Kerberos is accepted by name above but rejected here, so it always fails.
        throw new SQLException("Unsupported authentication mode");
        default:
        break;
        }

        Credentials ret = null;

        if (null != builder)
        {
            // builder is non-null on every path that reaches here, so ret is never null in
            // practice.
            ret = builder.create();
        }

        return ret;
    }

    synchronized Properties parseUrl(String url, Properties info)
    {
        String project;
        String workspace;
        String host;
        int port;

        if (null == url)
        {
            return null;
        }

        // First consume the generic part of the URI jdbc:esp://
        if (url.indexOf("jdbc:esp://") != 0)
        {
            return null;
        }

        String t;

        // Look for query
        String query;
        int qindex = url.indexOf('?');
        if (-1 == qindex)
        {
            // No query
            t = url.substring(11);
            query = null;
        }
        else
        {
            t = url.substring(11, qindex);
            query = url.substring(qindex + 1);
        }

        StringTokenizer st = new StringTokenizer(t, "/");

        if (st.hasMoreTokens())
        {
            String hostPort = st.nextToken();
            // The host must contain exactly one colon, so an IPv6 literal or a missing port makes
            // the URL invalid.
            String[] parts = hostPort.split(":");
            if (parts.length == 2)
            {
                host = parts[0];
                try
                {
                    // Only numeric format is checked here. For example, "h:99999" parses
                    // successfully and range checking is left to Uri.Builder.
                    port = Integer.parseInt(parts[1]);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }

        if (st.hasMoreTokens())
        {
            workspace = st.nextToken();
        }
        else
        {
            return null;
        }

        if (st.hasMoreTokens())
        {
            project = st.nextToken();
        }
        else
        {
            // Tokens after the project are ignored. Empty path segments are skipped by
            // StringTokenizer, so "h:1//w/p" parses the same as "h:1/w/p".
            return null;
        }

        // Ok.  At this point we should have a workable host/port/workspace/project.

        // Now look at the info (property) parameters
        Properties retval = new Properties();

        if (null != info)
        {
            // putAll copies only entries stored directly in info, not its defaults. For
            // getPropertyInfo's chain, the values come from the caller's Properties through putAll
            // on those defaults, so they are lost here.
            retval.putAll(info);
        }

        // This overrides anything that was in the actual info set
        if (null != query)
        {
            StringTokenizer qtokenizer = new StringTokenizer(query, "&");
            while (qtokenizer.hasMoreElements())
            {
                t = qtokenizer.nextToken();
                // "a=b=c" splits into three parts and is stored as a blank value, while "a" alone
                // also maps to "".
                String[] parms = t.split("=");
                retval.setProperty(parms[0], parms.length == 2 ? parms[1] : "");
            }
        }

        // At this point we have a full set of properties.
        // Construct locators for the host and project (ProjectURI).

        Uri.Builder builder = new Uri.Builder(Uri.UriType.PROJECT);
        builder.setManager(host, port);
        builder.setWorkspace(workspace);
        builder.setProject(project);

        String ssl = retval.getProperty(Driver.PROPERTY_SSL);
        // SSL in the project URI follows the merged properties, so a query parameter "ssl=true"
        // overrides info.
        if (null != ssl && (0 == "true".compareToIgnoreCase(ssl)))
        {
            builder.setSSL(true);
        }

        m_projectUrl = builder.create();
        return retval;
    }
}
