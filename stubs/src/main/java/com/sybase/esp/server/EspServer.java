/*
 * Stand-in for the engine (esp_server, the stream processing server a controller starts for each project),
 * which is not in this tree and is not rebuilt. It runs one project read from a plain CCL subset
 * (ProjectModel), answers the control calls at /RPC2 on its command port (CimarronHandler), serves the binary
 * gateway for publishers and subscribers (GatewayServer) and the SQL port (SqlPort), all from the project's
 * own state.
 *
 * Cluster mode, as a controller starts it (plugins/apptypes/Project.java; HaProject adds --active-active):
 *   esp_server --cluster-container --cluster-container-id ID --cluster-container-manager URL ...
 *              --ccx esp_server.ccx [--ccr esp_server.ccr] --command-port N --sql-port N [--gateway-port N]
 *              [--hostname H] ...
 * with the working directory the application's folder and ESP_APPLICATION_SESSION_ID /
 * ESP_APPLICATION_INSTANCE_ID in the environment. It registers with the manager, publishes its keys,
 * heartbeats, and stops when the manager asks it to; the manager's session ids are accepted as they are.
 *
 * Standalone mode (for SDK.getProject(host, port, credentials)), started by hand:
 *   EspServer --ccx project.ccl --command-port N [--gateway-port N] [--sql-port N] [--hostname H]
 *             --user U --password P
 * cimarron.login and the gateway's AUTHENTICATE_CLIENT take that user and password. Other options are
 * accepted and ignored. Port 0 picks a free port. The log goes to esp_server.log in the working directory.
 */
package com.sybase.esp.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class EspServer
{
    private static final Logger LOGGER = Logger.getLogger(EspServer.class);

    static final String VERSION = "engine stand-in 1.0";

    private final Map<String, List<String>> m_options;
    private final ProjectModel    m_model;
    private final File            m_logFile;
    private final String          m_host;
    private final InetAddress     m_bind;
    private final boolean         m_cluster;
    private final String          m_user;
    private final String          m_password;
    private final int             m_moneyPrecision;
    /** Sessions made by cimarron.login (standalone mode): session id to user. */
    private final Map<String, String> m_sessions = new ConcurrentHashMap<String, String>();
    private final CountDownLatch  m_stopped = new CountDownLatch(1);
    private volatile boolean      m_stopping;
    private GatewayServer         m_gateway;
    private CimarronHandler       m_rpc;
    private SqlPort               m_sql;
    private ManagerLink           m_manager;

    public static void main(String[] args)
    {
        Map<String, List<String>> options = parse(args);
        File log = new File(one(options, "log-file", "esp_server.log")).getAbsoluteFile();
        try
        {
            Logger root = Logger.getRootLogger();
            root.removeAllAppenders();
            root.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c{1} - %m%n"), log.getPath(), true));
            root.setLevel(options.containsKey("debug-level") ? Level.DEBUG : Level.INFO);
        }
        catch (IOException e)
        {
            System.err.println("esp_server: cannot write " + log + ": " + e.getMessage());
            System.exit(1);
        }
        String ccx = one(options, "ccx", null);
        if (ccx == null)
        {
            System.err.println("usage: esp_server --ccx FILE --command-port N [--gateway-port N] [--sql-port N]"
                + " [--hostname H] (--cluster-container-manager URL ... | --user U --password P)");
            System.exit(2);
        }
        try
        {
            EspServer server = new EspServer(options, ProjectModel.read(new File(ccx)), log);
            server.run();
            System.exit(0);
        }
        catch (IOException | ParseException | RuntimeException e)
        {
            LOGGER.fatal("project failed: " + e.getMessage(), e);
            System.err.println("esp_server: " + e.getMessage());
            System.exit(1);
        }
    }

    EspServer(Map<String, List<String>> options, ProjectModel model, File logFile) throws IOException
    {
        m_options = options;
        m_model = model;
        m_logFile = logFile;
        String hostname = one(options, "hostname", null);
        m_bind = hostname == null ? null : InetAddress.getByName(hostname);
        m_host = hostname != null ? hostname : InetAddress.getLocalHost().getHostName();
        m_cluster = options.containsKey("cluster-container-manager");
        m_user = one(options, "user", null);
        m_password = one(options, "password", null);
        m_moneyPrecision = Integer.parseInt(one(options, "precision", "4"));
    }

    /** Starts the ports, registers in cluster mode, and waits until the project is stopped. */
    void run() throws IOException
    {
        m_gateway = new GatewayServer(this, m_model, m_bind, port("gateway-port"));
        m_gateway.start();
        m_rpc = new CimarronHandler(this, m_model, m_bind, port("command-port"));
        if (m_options.containsKey("sql-port"))
            m_sql = new SqlPort(this, m_model, m_bind, port("sql-port"));
        LOGGER.info("project up: " + m_model.getStreams().size() + " streams; command port " + m_rpc.getPort()
            + ", gateway port " + m_gateway.getPort() + (m_sql == null ? "" : ", sql port " + m_sql.getPort()));

        if (m_cluster)
        {
            m_manager = new ManagerLink(this, m_options.get("cluster-container-manager"),
                one(m_options, "cluster-container-manager-primary", null),
                System.getenv("ESP_APPLICATION_SESSION_ID"), System.getenv("ESP_APPLICATION_INSTANCE_ID"));
            if (!m_manager.register(keys()))
            {
                stop();
            }
            else
            {
                if (m_options.containsKey("active-active"))
                {
                    Map<String, String> role = new HashMap<String, String>();
                    role.put("active-active-role", m_manager.getInstanceIndex() == 0 ? "primary" : "secondary");
                    m_manager.updateKeys(role);
                }
                Thread hb = new Thread(m_manager, "manager-heartbeat");
                hb.setDaemon(true);
                hb.start();
            }
        }
        else
        {
            System.out.println("command port " + m_rpc.getPort() + ", gateway port " + m_gateway.getPort()
                + (m_sql == null ? "" : ", sql port " + m_sql.getPort()));
        }

        try
        {
            m_stopped.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        m_stopping = true;
        LOGGER.info("project stopping");
        m_gateway.shutdown();
        m_rpc.shutdown();
        if (m_sql != null)
            m_sql.shutdown();
        LOGGER.info("project stopped");
    }

    /** The keys the manager keeps for this instance (Cluster.resolveKeys returns them). */
    private Map<String, String> keys()
    {
        Map<String, String> keys = new LinkedHashMap<String, String>();
        keys.put("host", m_host);
        keys.put("command-port", String.valueOf(m_rpc.getPort()));
        keys.put("sql-port", String.valueOf(m_sql == null ? -1 : m_sql.getPort()));
        keys.put("gateway-port", String.valueOf(m_gateway.getPort()));
        keys.put("pid", String.valueOf(ProcessHandle.current().pid()));
        keys.put("ssl", "false");
        keys.put("ws-enabled", String.valueOf(m_options.containsKey("ws-enable")));
        keys.put("use-config-topology", String.valueOf(!m_options.containsKey("ignore-config-topology")));
        keys.put("active-active", String.valueOf(m_options.containsKey("active-active")));
        String id = System.getenv("ESP_APPLICATION_INSTANCE_ID");
        if (id != null)
            keys.put("instance-id", id);
        String granularity = one(m_options, "time-granularity", null);
        if (granularity != null)
            keys.put("timer-granularity", granularity);
        return keys;
    }

    private int port(String option)
    {
        return Integer.parseInt(one(m_options, option, "0"));
    }

    // ------------------------------------------------------------------
    // used by the handlers
    // ------------------------------------------------------------------

    void stop()
    {
        m_stopped.countDown();
    }

    /** Stops a moment later, so the answer to the call that asked for it still goes out. */
    void stopLater()
    {
        Thread t = new Thread(() -> {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            stop();
        }, "stop");
        t.setDaemon(true);
        t.start();
    }

    boolean isStopping()
    {
        return m_stopping || m_stopped.getCount() == 0;
    }

    /** Standalone login: a new session for the configured user. */
    String login(String user, String password)
    {
        if (!checkUser(user, password))
        {
            LOGGER.info("login of " + user + " refused");
            return null;
        }
        String sid = UUID.randomUUID().toString();
        m_sessions.put(sid, user);
        return sid;
    }

    boolean checkUser(String user, String password)
    {
        return !m_cluster && m_user != null && m_user.equals(user) && m_password != null && m_password.equals(password);
    }

    /** Cluster mode takes the manager's session ids as they are; standalone mode its own logins. */
    boolean isValidSession(String sid)
    {
        if (sid == null || sid.isEmpty())
            return false;
        return m_cluster || m_sessions.containsKey(sid);
    }

    /** The SQL port's user names are session ids, which H2 may hand over in upper case. */
    boolean isValidSqlUser(String name)
    {
        if (isValidSession(name))
            return true;
        for (String sid : m_sessions.keySet())
            if (sid.equalsIgnoreCase(name))
                return true;
        return false;
    }

    String sessionUser(String sid)
    {
        String user = sid == null ? null : m_sessions.get(sid);
        return user != null ? user : sid;
    }

    /** Called with the model locked after each publish, with the rows that left each stream. */
    void rowsPublished(Map<ProjectModel.StreamDef, List<ProjectModel.Out>> out)
    {
        if (m_sql != null)
            m_sql.apply(out);
    }

    String getHost()
    {
        return m_host;
    }

    int getGatewayPort()
    {
        return m_gateway.getPort();
    }

    GatewayServer getGateway()
    {
        return m_gateway;
    }

    int getMoneyPrecision()
    {
        return m_moneyPrecision;
    }

    File getLogFile()
    {
        return m_logFile;
    }

    // ------------------------------------------------------------------
    // command line
    // ------------------------------------------------------------------

    /** --name value pairs (a name may repeat); a name followed by another option or nothing is a flag. */
    static Map<String, List<String>> parse(String[] args)
    {
        Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < args.length; i++)
        {
            if (!args[i].startsWith("--"))
                continue;
            String name = args[i].substring(2);
            List<String> values = options.get(name);
            if (values == null)
                options.put(name, values = new ArrayList<String>());
            if (i + 1 < args.length && !args[i + 1].startsWith("--"))
                values.add(args[++i]);
        }
        return options;
    }

    static String one(Map<String, List<String>> options, String name, String otherwise)
    {
        List<String> values = options.get(name);
        return values == null || values.isEmpty() ? otherwise : values.get(values.size() - 1);
    }
}
