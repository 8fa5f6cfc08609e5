/*
 * Stand-in for the engine (the stream processing server a controller starts for each project), which is not
 * in this tree. This part is the engine's SQL port, which the SDK's JDBC driver (com.sybase.esp.jdbc.Driver)
 * opens as jdbc:postgresql://host:sql-port/database with user = a session id and password "pass". The
 * PostgreSQL protocol is served by H2's PostgreSQL server mode over an in-memory H2 database that holds one
 * table per window (names in lower case), kept in step with what is published. H2's authenticator takes any
 * valid session id with the password "pass" and gives it read access.
 */
package com.sybase.esp.server;

import com.sybase.esp.sdk.data.Schema;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.security.auth.DefaultAuthenticator;
import org.h2.security.auth.impl.StaticRolesMapper;
import org.h2.tools.Server;

public class SqlPort
{
    private static final Logger LOGGER = Logger.getLogger(SqlPort.class);

    private static final String REALM = "ESP";
    private static final String ROLE = "ESP_SQL";

    private final Connection m_db;
    private final Server     m_pg;
    private final int        m_port;

    SqlPort(EspServer server, ProjectModel model, InetAddress bind, int port) throws IOException
    {
        String name = "esp_" + UUID.randomUUID().toString().replace("-", "");
        try
        {
            // the settings H2's PostgreSQL server uses, so that its catalog is there from the start
            m_db = DriverManager.getConnection("jdbc:h2:mem:" + name
                + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH", "ESP",
                UUID.randomUUID().toString());
            try (Statement st = m_db.createStatement())
            {
                for (ProjectModel.StreamDef s : model.getStreams())
                    if (s.m_window)
                        st.execute(createTable(s));
                st.execute("CREATE ROLE " + ROLE);
                st.execute("GRANT SELECT ON SCHEMA PUBLIC TO " + ROLE);
            }
            DefaultAuthenticator authenticator = new DefaultAuthenticator(true);
            authenticator.addRealm(REALM, new org.h2.api.CredentialsValidator()
            {
                @Override
                public boolean validateCredentials(org.h2.security.auth.AuthenticationInfo info)
                {
                    return "pass".equals(info.getPassword()) && server.isValidSqlUser(info.getUserName());
                }

                @Override
                public void configure(org.h2.security.auth.ConfigProperties properties)
                {
                    // configured in code
                }
            });
            authenticator.setAllowUserRegistration(true);
            authenticator.setPersistUsers(false);
            authenticator.setCreateMissingRoles(false);
            authenticator.setUserToRolesMappers(new StaticRolesMapper(ROLE));
            ((SessionLocal) ((JdbcConnection) m_db).getSession()).getDatabase().setAuthenticator(authenticator);

            m_port = port != 0 ? port : freePort(bind);
            m_pg = Server.createPgServer("-pgPort", String.valueOf(m_port), "-pgAllowOthers", "-key", "database",
                "mem:" + name + ";AUTHREALM=" + REALM).start();
        }
        catch (SQLException e)
        {
            throw new IOException("SQL port: " + e.getMessage(), e);
        }
    }

    int getPort()
    {
        return m_port;
    }

    void shutdown()
    {
        m_pg.stop();
        try
        {
            m_db.close();
        }
        catch (SQLException e)
        {
            LOGGER.debug("closing the SQL database: " + e.getMessage());
        }
    }

    /** Applies the rows that left each window to its table; the caller holds the model. */
    void apply(Map<ProjectModel.StreamDef, List<ProjectModel.Out>> out)
    {
        for (Map.Entry<ProjectModel.StreamDef, List<ProjectModel.Out>> e : out.entrySet())
        {
            ProjectModel.StreamDef s = e.getKey();
            if (!s.m_window)
                continue;
            try
            {
                for (ProjectModel.Out o : e.getValue())
                    apply(s, o);
            }
            catch (SQLException ex)
            {
                LOGGER.warn("SQL table " + s.m_name + " not updated: " + ex.getMessage());
            }
        }
    }

    private void apply(ProjectModel.StreamDef s, ProjectModel.Out o) throws SQLException
    {
        List<ProjectModel.Column> cols = s.m_columns;
        StringBuilder sql = new StringBuilder();
        if (o.m_op == ProjectModel.DELETE)
        {
            sql.append("DELETE FROM ").append(quote(s.m_name)).append(" WHERE ");
            boolean first = true;
            for (ProjectModel.Column c : cols)
            {
                if (!c.m_key) continue;
                sql.append(first ? "" : " AND ").append(quote(c.m_name)).append(" = ?");
                first = false;
            }
        }
        else
        {
            sql.append("MERGE INTO ").append(quote(s.m_name)).append(" KEY (");
            boolean first = true;
            for (ProjectModel.Column c : cols)
            {
                if (!c.m_key) continue;
                sql.append(first ? "" : ", ").append(quote(c.m_name));
                first = false;
            }
            sql.append(") VALUES (");
            for (int i = 0; i < cols.size(); i++)
                sql.append(i == 0 ? "?" : ", ?");
            sql.append(')');
        }
        try (PreparedStatement ps = m_db.prepareStatement(sql.toString()))
        {
            int p = 1;
            for (int i = 0; i < cols.size(); i++)
                if (o.m_op != ProjectModel.DELETE || cols.get(i).m_key)
                    ps.setObject(p++, value(cols.get(i), o.m_fields[i]));
            ps.executeUpdate();
        }
    }

    private static String createTable(ProjectModel.StreamDef s)
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(s.m_name)).append(" (");
        StringBuilder key = new StringBuilder();
        for (ProjectModel.Column c : s.m_columns)
        {
            sql.append(quote(c.m_name)).append(' ').append(sqlType(c)).append(", ");
            if (c.m_key)
                key.append(key.length() == 0 ? "" : ", ").append(quote(c.m_name));
        }
        return sql.append("PRIMARY KEY (").append(key).append("))").toString();
    }

    private static String sqlType(ProjectModel.Column c)
    {
        Schema.DataType t = c.m_type;
        if (t.isMoneyType())
            return "DECIMAL(" + (18 + t.getPrecision()) + ", " + t.getPrecision() + ")";
        switch (t)
        {
            case BOOLEAN: return "BOOLEAN";
            case INTEGER: return "INTEGER";
            case LONG:
            case INTERVAL: return "BIGINT";
            case DOUBLE: return "DOUBLE PRECISION";
            case STRING: return "VARCHAR";
            case DATE:
            case TIMESTAMP: return "TIMESTAMP(3)";
            case BIGDATETIME: return "TIMESTAMP(6)";
            case TIME: return "TIME";
            case BINARY: return "VARBINARY";
            case FIXEDDECIMAL: return "DECIMAL(" + t.getPrecision(c.m_fullType) + ", " + t.getScale(c.m_fullType) + ")";
            default: return "VARCHAR";
        }
    }

    /** A column's field as a JDBC value (the gateway's big-endian encoding). */
    static Object value(ProjectModel.Column c, byte[] f)
    {
        if (f == null)
            return null;
        ByteBuffer b = ByteBuffer.wrap(f);
        Schema.DataType t = c.m_type;
        if (t.isMoneyType())
            return BigDecimal.valueOf(b.getLong(), t.getPrecision());
        switch (t)
        {
            case BOOLEAN: return Boolean.valueOf(b.get() != 0);
            case INTEGER: return Integer.valueOf(b.getInt());
            case LONG:
            case INTERVAL: return Long.valueOf(b.getLong());
            case DOUBLE: return Double.valueOf(b.getDouble());
            case STRING: return new String(f, 0, Math.max(0, f.length - 1), StandardCharsets.UTF_8);
            case DATE: return new Timestamp(b.getLong() * 1000L);
            case TIMESTAMP: return new Timestamp(b.getLong());
            case BIGDATETIME:
            {
                long us = b.getLong();
                Timestamp ts = new Timestamp(Math.floorDiv(us, 1000L));
                ts.setNanos((int) Math.floorMod(us, 1000000L) * 1000);
                return ts;
            }
            case TIME: return java.sql.Time.valueOf(java.time.LocalTime.ofSecondOfDay(Math.floorMod(b.getLong(), 86400L)));
            case BINARY: return Arrays.copyOfRange(f, 4, 4 + b.getInt());
            case FIXEDDECIMAL:
                // FixedDecimal.getFixedDecimalByteArray: the unscaled value in the first 16 bytes
                return new BigDecimal(new BigInteger(Arrays.copyOf(f, 16)), t.getScale(c.m_fullType));
            default: return null;
        }
    }

    /** Names in lower case, as the database folds unquoted names, so that SQL may name them in any case. */
    private static String quote(String identifier)
    {
        return '"' + identifier.toLowerCase().replace("\"", "\"\"") + '"';
    }

    private static int freePort(InetAddress bind) throws IOException
    {
        try (ServerSocket s = new ServerSocket(0, 1, bind))
        {
            return s.getLocalPort();
        }
    }
}
