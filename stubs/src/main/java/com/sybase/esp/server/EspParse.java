/*
 * Stand-in for the engine's esp_parse program, the adapter discovery parser that the node's discovery service
 * (003 plugins/servicetypes/adapter/InternalAdapter) starts as `$ESP_HOME/bin/esp_parse -c -p PORT` for each
 * discovery call and drives over XML-RPC at http://127.0.0.1:PORT/RPC2. The real parser loads the adapter's
 * native library; this one reads the adapter definitions (*.cnxml under $ESP_HOME/lib/adapters) and knows one
 * library, `jdbc`: with the parameters url, user and password it lists a database's schemas and tables and a
 * table's columns, types (in discovery form: integer, long, float, string, ...) and primary key through JDBC,
 * and creates a table of given columns, discovery types and key (Connection.createTable).
 *
 * Every call carries the session id whose SHA-256 the node hands over in ESP_PARSE_HASHED_SESSION_ID; other
 * calls are refused. Replies are structs {status: 0 or 1, result: ...}; Connection.getError returns the
 * connection's last error. It prints one line when it listens (the node waits for it) and ends when killed.
 */
package com.sybase.esp.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs as its own program: main reads -p and --esp-home, takes the expected SHA-256 hex digest of
 * the session id from ESP_PARSE_HASHED_SESSION_ID, maps each .cnxml id under lib/adapters to its
 * Library file and serves XML-RPC on 127.0.0.1. execute refuses any call whose first argument does
 * not hash to that digest, answers the library and type calls, then needs a connection id from
 * ConnectionType.getConnection as the second argument. setParams stores parameters, reset opens a
 * JDBC connection from url, user and password for the jdbc library only, and the schema, table,
 * column and createTable calls need that; a failure is kept for Connection.getError.
 */
public class EspParse implements XmlRpcHandlerMapping, XmlRpcHandler
{
    private static final Logger LOGGER = Logger.getLogger(EspParse.class);

    /** One discovery connection: the adapter's library, its parameters, the open database. */
    private static final class Conn
    {
        final String m_library;
        final Map<String, Object> m_params = new HashMap<String, Object>();
        Connection m_db;
        String     m_error = "";

        Conn(String library)
        {
            m_library = library;
        }
    }

    private final String m_hash;
    /** Adapter id to its library (the cnxml's Library file). */
    private final Map<String, String> m_adapters = new TreeMap<String, String>();
    private final Map<String, Conn> m_connections = new HashMap<String, Conn>();

    public static void main(String[] args) throws Exception
    {
        String home = null;
        int port = -1;
        for (int i = 0; i < args.length - 1; i++)
        {
            if (args[i].equals("-p")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--esp-home")) home = args[i + 1];
        }
        String hash = System.getenv("ESP_PARSE_HASHED_SESSION_ID");
        if (home == null || port < 0 || hash == null)
        {
            System.err.println("usage: esp_parse -c -p PORT (ESP_HOME and ESP_PARSE_HASHED_SESSION_ID set)");
            System.exit(2);
        }
        // the log goes to stdout, which the node copies into its own log
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        EspParse parse = new EspParse(new File(home, "lib/adapters"), hash);
        WebServer web = new WebServer(port, java.net.InetAddress.getByName("127.0.0.1"));
        web.getXmlRpcServer().setHandlerMapping(parse);
        ((XmlRpcServerConfigImpl) web.getXmlRpcServer().getConfig()).setEnabledForExtensions(true);
        web.start();
        System.out.println("esp_parse listening on 127.0.0.1:" + port + ", adapters " + parse.m_adapters.keySet());
        System.out.flush();
    }

    EspParse(File cnxmlDir, String hash) throws Exception
    {
        m_hash = hash;
        File[] files = cnxmlDir.listFiles((d, n) -> n.endsWith(".cnxml"));
        for (File f : files == null ? new File[0] : files)
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
            NodeList libs = root.getElementsByTagName("Library");
            m_adapters.put(root.getAttribute("id"), libs.getLength() == 0 ? "" : ((Element) libs.item(0)).getAttribute("file"));
        }
    }

    @Override
    public XmlRpcHandler getHandler(String name)
    {
        return this;
    }

    @Override
    public Object execute(XmlRpcRequest request) throws XmlRpcException
    {
        String method = request.getMethodName();
        Object[] args = new Object[request.getParameterCount()];
        for (int i = 0; i < args.length; i++)
            args[i] = request.getParameter(i);
        if (args.length == 0 || !m_hash.equals(sha256(String.valueOf(args[0]))))
            return reply(1, "invalid session");
        Conn c = args.length > 1 ? m_connections.get(String.valueOf(args[1])) : null;
        try
        {
            switch (method)
            {
                case "SpConnection.initLib":
                    return reply(0, null);
                case "SpConnection.getConnectionTypes":
                    return reply(0, "types");
                case "ConnectionTypes.getTypes":
                    return reply(0, m_adapters.keySet().toArray());
                case "ConnectionTypes.getConnectionType":
                    return m_adapters.containsKey(args[1]) ? reply(0, args[1]) : reply(1, "no adapter " + args[1]);
                case "ConnectionType.getConnection":
                {
                    String id = "conn" + (m_connections.size() + 1);
                    m_connections.put(id, new Conn(m_adapters.get(args[1])));
                    return reply(0, id);
                }
                default:
                    break;
            }
            if (c == null)
                return reply(1, "no connection " + (args.length > 1 ? args[1] : ""));
            switch (method)
            {
                case "Connection.getError":
                    return reply(0, c.m_error);
                case "Connection.canDiscover":
                    return reply(0, Boolean.valueOf(c.m_library.equals("jdbc")));
                case "Connection.getCapability":
                    return reply(0, new Object[] { String.valueOf(c.m_library.equals("jdbc")) });
                case "Connection.setParams":
                {
                    Object[] keys = (Object[]) args[3];
                    Object[] values = (Object[]) args[4];
                    for (int i = 0; i < keys.length; i++)
                        c.m_params.put(String.valueOf(keys[i]), values[i]);
                    return reply(0, null);
                }
                case "Connection.reset":
                    reset(c);
                    return reply(0, null);
                case "Connection.getSchemaNames":
                    return reply(0, column(db(c).getSchemas(), "TABLE_SCHEM"));
                case "Connection.getTableNames":
                    return reply(0, column(db(c).getTables(null, schema(args[2]), "%", new String[] { "TABLE", "VIEW" }),
                        "TABLE_NAME"));
                case "Connection.getFieldNames":
                case "Connection.getFieldTypes":
                case "Connection.getFieldKeys":
                    return reply(0, fields(c, method, schema(args[2]), String.valueOf(args[3])));
                case "Connection.createTable":
                    return reply(0, createTable(c, schema(args[2]), String.valueOf(args[3]), (Object[]) args[4],
                        (Object[]) args[5], (Object[]) args[6], Boolean.TRUE.equals(args[7])));
                default:
                    return reply(1, method + " is not supported by this parser");
            }
        }
        catch (Exception e)
        {
            LOGGER.warn(method + " failed: " + e.getMessage());
            if (c != null)
                c.m_error = e.getMessage();
            return reply(1, e.getMessage());
        }
    }

    /** Opens the database anew with the connection's parameters. */
    private static void reset(Conn c) throws Exception
    {
        if (!c.m_library.equals("jdbc"))
            throw new Exception("library " + c.m_library + " cannot discover");
        if (c.m_db != null)
            c.m_db.close();
        c.m_db = null;
        Object url = c.m_params.get("url");
        if (url == null)
            throw new Exception("parameter url is not set");
        Object user = c.m_params.get("user");
        Object password = c.m_params.get("password");
        c.m_db = DriverManager.getConnection(url.toString(), user == null ? null : user.toString(),
            password == null ? null : password.toString());
    }

    private static DatabaseMetaData db(Conn c) throws Exception
    {
        if (c.m_db == null)
            throw new Exception("not connected: call reset");
        return c.m_db.getMetaData();
    }

    private static String schema(Object s)
    {
        return s == null || s.toString().isEmpty() ? null : s.toString();
    }

    private static Object[] column(ResultSet rs, String name) throws SQLException
    {
        List<Object> values = new ArrayList<Object>();
        try (ResultSet r = rs)
        {
            while (r.next())
                values.add(r.getString(name));
        }
        return values.toArray();
    }

    /** Names, discovery types or key flags of a table's columns. */
    private static Object[] fields(Conn c, String method, String schema, String table) throws Exception
    {
        DatabaseMetaData md = db(c);
        List<Object> names = new ArrayList<Object>();
        List<Object> types = new ArrayList<Object>();
        try (ResultSet r = md.getColumns(null, schema, table, "%"))
        {
            while (r.next())
            {
                names.add(r.getString("COLUMN_NAME"));
                types.add(type(r.getInt("DATA_TYPE"), r.getInt("COLUMN_SIZE"), r.getInt("DECIMAL_DIGITS")));
            }
        }
        if (names.isEmpty())
            throw new Exception("no table " + (schema == null ? "" : schema + ".") + table);
        if (method.endsWith("Names"))
            return names.toArray();
        if (method.endsWith("Types"))
            return types.toArray();
        Object[] keys = new Object[names.size()];
        java.util.Arrays.fill(keys, Boolean.FALSE);
        try (ResultSet r = md.getPrimaryKeys(null, schema, table))
        {
            while (r.next())
                keys[names.indexOf(r.getString("COLUMN_NAME"))] = Boolean.TRUE;
        }
        return keys;
    }

    /** Creates a table of the given columns and key; one that exists already is enough when ifNeeded is set. */
    private static Boolean createTable(Conn c, String schema, String table, Object[] names, Object[] types,
        Object[] keys, boolean ifNeeded) throws Exception
    {
        DatabaseMetaData md = db(c);
        try (ResultSet r = md.getTables(null, schema, table, null))
        {
            if (r.next())
            {
                if (ifNeeded)
                    return Boolean.TRUE;
                throw new Exception("table " + (schema == null ? "" : schema + ".") + table + " exists");
            }
        }
        String q = md.getIdentifierQuoteString().trim();
        List<String> columns = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        for (int i = 0; i < names.length; i++)
        {
            columns.add(quote(q, names[i]) + " " + sqlType(String.valueOf(types[i])));
            if (Boolean.TRUE.equals(keys[i]))
                key.add(quote(q, names[i]));
        }
        if (!key.isEmpty())
            columns.add("PRIMARY KEY (" + String.join(", ", key) + ")");
        try (Statement s = c.m_db.createStatement())
        {
            s.executeUpdate("CREATE TABLE " + (schema == null ? "" : quote(q, schema) + ".") + quote(q, table) + " ("
                + String.join(", ", columns) + ")");
        }
        return Boolean.TRUE;
    }

    private static String quote(String q, Object name)
    {
        return q + name.toString().replace(q, q + q) + q;
    }

    /** The SQL type of a discovery type, the inverse of type(). */
    static String sqlType(String type) throws Exception
    {
        switch (type.toLowerCase())
        {
            case "integer":
                return "INTEGER";
            case "long":
                return "BIGINT";
            case "float":
                return "DOUBLE PRECISION";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "DATE";
            case "time":
                return "TIME";
            case "timestamp":
                return "TIMESTAMP";
            case "binary":
                return "VARBINARY";
            case "string":
                return "VARCHAR";
            default:
                if (type.toLowerCase().matches("decimal\\(\\d+,\\d+\\)"))
                    return type.toUpperCase();
                throw new Exception("no SQL type for " + type);
        }
    }

    /** A JDBC type in the discovery form Schema.DataType.fromString reads. */
    static String type(int sqlType, int size, int scale)
    {
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "integer";
            case Types.BIGINT:
                return "long";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "float";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal(" + size + "," + scale + ")";
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "binary";
            default:
                return "string";
        }
    }

    private static Map<String, Object> reply(int status, Object result)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("status", Integer.valueOf(status));
        if (result != null)
            m.put(status == 0 ? "result" : "error", result);
        return m;
    }

    private static String sha256(String s)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
