/*
 * Stand-in for the engine (the stream processing server a controller starts for each project), which is not
 * in this tree. This part answers the engine's control calls: XML-RPC at http://host:command-port/RPC2,
 * methods `cimarron.<name>` with positional arguments, the session id first, as the SDK's
 * internal/ProjectGateway sends them. Each reply is a struct with `status` (0 = ok) or `errMsgs`
 * (addStreamToClient / removeStreamFromClient / setTraceMode answer an array whose first element is the
 * status). It also answers `Application.stop` and `Application.getStatus`, the calls a manager makes on an
 * application. Every answer is computed from the project's state; the debugger, clock, statistics, latency and GD state is
 * kept by ProjectControl.
 */
package com.sybase.esp.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Answers XML-RPC control calls through an Apache XML-RPC WebServer that the constructor binds and
 * starts, mapping every cimarron.-prefixed name and the two Application calls to execute. After
 * the login calls, call rejects any method whose first argument is not a valid session. Replies
 * are maps of status 0, or status 1 with an errMsgs array; addStreamToClient,
 * removeStreamFromClient and setTraceMode instead answer a one-element status array. Stream lists
 * and adapter answers read ProjectModel under its monitor, logs come from the server's log file,
 * debugger, clock and GD calls go to the model's ProjectControl, and a RuntimeException becomes an
 * error reply.
 */
public class CimarronHandler implements XmlRpcHandlerMapping, XmlRpcHandler
{
    private static final Logger LOGGER = Logger.getLogger(CimarronHandler.class);

    private static final String PREFIX = "cimarron.";

    /** AdapterController.State codes. */
    private static final int ADAPTER_READY = 0;
    private static final int ADAPTER_CONTINUOUS = 2;
    private static final int ADAPTER_DONE = 4;

    private final EspServer    m_server;
    private final ProjectModel m_model;
    private final WebServer    m_web;

    CimarronHandler(EspServer server, ProjectModel model, InetAddress bind, int port) throws IOException
    {
        m_server = server;
        m_model = model;
        m_web = new WebServer(port, bind);
        m_web.getXmlRpcServer().setHandlerMapping(this);
        m_web.start();
    }

    int getPort()
    {
        return m_web.getPort();
    }

    void shutdown()
    {
        m_web.shutdown();
    }

    @Override
    public XmlRpcHandler getHandler(String name) throws XmlRpcNoSuchHandlerException
    {
        if (name.startsWith(PREFIX) || name.equals("Application.stop") || name.equals("Application.getStatus"))
            return this;
        throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
    }

    @Override
    public Object execute(XmlRpcRequest request) throws XmlRpcException
    {
        String method = request.getMethodName();
        Object[] args = new Object[request.getParameterCount()];
        for (int i = 0; i < args.length; i++)
            args[i] = request.getParameter(i);
        LOGGER.debug("rpc " + method + " " + Arrays.toString(args));
        try
        {
            if (method.equals("Application.stop"))
            {
                m_server.stopLater();
                return map("rpc-status", "success");
            }
            if (method.equals("Application.getStatus"))
                return map("rpc-status", "success", "current-status", "running");
            return call(method.substring(PREFIX.length()), args);
        }
        catch (RuntimeException e)
        {
            LOGGER.warn("rpc " + method + " failed", e);
            return error(method + ": " + e);
        }
    }

    private Object call(String method, Object[] args)
    {
        // the logins make sessions; every other call carries one
        switch (method)
        {
            case "login":
            {
                String sid = m_server.login(str(args, 0), str(args, 1));
                return sid == null ? error("wrong user or password") : map("status", 0, "hash", sid);
            }
            case "loginKey":
                return error("key login is not supported by this engine");
            case "isValidSession":
                return m_server.isValidSession(str(args, 0)) ? map("status", 0, "hash", str(args, 0))
                    : error("invalid session");
            default:
                break;
        }
        boolean arrayReply = method.equals("addStreamToClient") || method.equals("removeStreamFromClient")
            || method.equals("setTraceMode");
        if (!m_server.isValidSession(str(args, 0)))
            return arrayReply ? new Object[] { Integer.valueOf(1) } : error("invalid session");

        switch (method)
        {
            case "ping":
                return ok();
            case "isBigEndian":
                return map("status", 0, "flag", 1);
            case "getAddressSize":
                return map("status", 0, "addressSize", 8);
            case "getMoneyPrecision":
                return map("status", 0, "moneyPrecision", m_server.getMoneyPrecision());
            case "getDateSize":
                return map("status", 0, "dateSize", 8);
            case "getServerVersion":
                return map("status", 0, "serverVersion", EspServer.VERSION);
            case "getGateway":
                return map("status", 0, "host", m_server.getHost(), "port", m_server.getGatewayPort());
            case "getInputStreams":
                return streams(ProjectModel.Kind.INPUT);
            case "getOutputStreams":
                return streams(ProjectModel.Kind.OUTPUT);
            case "getLocalStreams":
                return streams(ProjectModel.Kind.LOCAL);
            case "getBaseStreams":
                return streams(ProjectModel.Kind.INPUT);
            case "getDerivedStreams":
                return streams(null);
            case "getStreamDefinition":
                return definition(str(args, 1));
            case "isQuiesced":
                return map("status", 0, "flag", control().isQuiesced() ? 1 : 0);
            case "immediateExit":
                m_server.stopLater();
                return ok();
            case "addStreamToClient":
            {
                String failed = m_server.getGateway().addStream(integer(args, 1), str(args, 2));
                if (failed != null) LOGGER.info("addStreamToClient: " + failed);
                return new Object[] { Integer.valueOf(failed == null ? 0 : 1) };
            }
            case "removeStreamFromClient":
            {
                String failed = m_server.getGateway().removeStream(integer(args, 1), str(args, 2));
                if (failed != null) LOGGER.info("removeStreamFromClient: " + failed);
                return new Object[] { Integer.valueOf(failed == null ? 0 : 1) };
            }
            case "getLog":
                return map("status", 0, "log", logLines(Integer.MAX_VALUE));
            case "getLogfileLines":
                return map("status", 0, "logfileLines", logLines(integer(args, 1)));
            case "supportsGD":
                return m_model.getStream(str(args, 1)) == null ? error("no stream " + str(args, 1))
                    : map("status", 0, "gdLevel", control().gdLevel(m_model.getStream(str(args, 1))));
            case "getGDSessions":
                return control().gdSessions(str(args, 1));
            case "cancelGDSubscriberSession":
                return reply(control().cancelGdSession(str(args, 1), str(args, 2)));
            case "getStatistics":
                return control().statistics(str(args, 1));
            case "getLatency":
            {
                Integer latency = control().latency(str(args, 1));
                return latency == null ? error("no stream " + str(args, 1)) : map("status", 0, "latency", latency);
            }
            case "getClock":
                return control().getClock();
            case "setClockRate":
                return reply(control().setClock(dbl(args, 1), null));
            case "setClockTime":
                return reply(control().setClock(null, dbl(args, 1)));
            case "setClockRateTime":
                return reply(control().setClock(dbl(args, 1), dbl(args, 2)));
            case "setClockReal":
                control().setClockReal(integer(args, 1) != 0);
                return ok();
            case "stopClock":
                control().stopClock();
                return ok();
            case "resumeClock":
                return reply(control().resumeClock() ? null : "the clock is not stopped");
            case "setClockStopOnPause":
                control().setStopOnPause(integer(args, 1) != 0);
                return ok();
            case "getClockStopOnPause":
                return map("status", 0, "value", control().getStopOnPause() ? 1 : 0);
            case "setTraceMode":
                control().setTraceMode(integer(args, 1) != 0);
                if (integer(args, 1) == 0)
                    control().run();
                return new Object[] { Integer.valueOf(0) };
            case "getTraceMode":
                return map("status", 0, "traceMode", control().getTraceMode() ? 1 : 0);
            case "runControl":
                return runControl(str(args, 1), str(args, 2), integer(args, 3));
            case "addBreakpoint":
            {
                Object id = control().addBreakpoint(str(args, 1), str(args, 2), str(args, 3), integer(args, 4));
                return id instanceof Integer ? map("status", 0, "id", id)
                    : ProjectControl.error(ProjectControl.INVALID_ARGUMENT, (String) id);
            }
            case "delBreakpoint":
                return control().deleteBreakpoint(integer(args, 1)) ? ok()
                    : ProjectControl.error(ProjectControl.NO_SUCH_BREAKPOINT, "no breakpoint " + args[1]);
            case "enableBreakpoint":
                return control().enableBreakpoint(integer(args, 1), integer(args, 2)) ? ok()
                    : ProjectControl.error(ProjectControl.NO_SUCH_BREAKPOINT, "no breakpoint " + args[1]);
            case "examineStart":
            case "examineQueueStart":
                return control().examineStart(str(args, 1), str(args, 2), str(args, 3), integer(args, 4), str(args, 5));
            case "examineNext":
            case "examineQueueNext":
                return control().examineNext(integer(args, 1), integer(args, 2));
            case "getHistorySize":
            {
                Integer size = control().getHistorySize(str(args, 1));
                return size == null ? ProjectControl.error(ProjectControl.NO_SUCH_STREAM, "no stream " + str(args, 1))
                    : map("status", 0, "SIZE", size);
            }
            case "setHistorySize":
                return control().setHistorySize(str(args, 1), integer(args, 2)) ? ok()
                    : ProjectControl.error(ProjectControl.INVALID_ARGUMENT, "no stream " + str(args, 1) + " or bad size");
            case "getConnectorNames":
                return connectorNames(str(args, 1));
            case "startConnector":
            case "stopConnector":
            case "getConnectorState":
            case "getConnectorProps":
                return connector(method, str(args, 1));
            default:
                return error("cimarron." + method + " is not supported by this engine");
        }
    }

    private ProjectControl control()
    {
        return m_model.m_control;
    }

    /** cimarron.runControl: the command's status (0, or NOT_PAUSED for isPaused on a running project). */
    private Map<String, Object> runControl(String command, String stream, int count)
    {
        ProjectControl c = control();
        int status;
        switch (command)
        {
            case "pause":
                c.pause();
                status = 0;
                break;
            case "isPaused":
                status = c.isPaused() ? 0 : ProjectControl.NOT_PAUSED;
                break;
            case "run":
                c.run();
                status = 0;
                break;
            case "step":
                status = c.step(stream, count, false);
                break;
            case "stepTrans":
                status = c.step(stream, count, true);
                break;
            case "runwait":
                c.run();
                // fall through
            case "wait":
                try
                {
                    while (!c.awaitPause(200) && !m_server.isStopping())
                        ;
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                status = 0;
                break;
            default:
                return ProjectControl.error(ProjectControl.INVALID_ARGUMENT, command + " is not supported by this engine");
        }
        return status == 0 ? ok() : ProjectControl.error(status, command + ": "
            + (status == ProjectControl.NOT_PAUSED ? "the project is not paused" : "no stream " + stream));
    }

    /** Streams of one kind (all derived streams for null). */
    private Map<String, Object> streams(ProjectModel.Kind kind)
    {
        List<Object> names = new ArrayList<Object>();
        List<Object> types = new ArrayList<Object>();
        List<Object> targets = new ArrayList<Object>();
        List<Object> ids = new ArrayList<Object>();
        synchronized (m_model)
        {
            for (ProjectModel.StreamDef s : m_model.getStreams())
            {
                if (kind == null ? s.m_source == null : s.m_kind != kind) continue;
                names.add(s.m_name);
                types.add(s.typeName());
                targets.add(s.m_name);
                ids.add(Integer.valueOf(s.m_id));
            }
        }
        return map("status", 0, "streamNum", names.size(), "streamNames", names.toArray(), "streamTypes",
            types.toArray(), "streamTargets", targets.toArray(), "streamIds", ids.toArray());
    }

    private Map<String, Object> definition(String name)
    {
        ProjectModel.StreamDef s = m_model.getStream(name);
        if (s == null)
            return error("no stream " + name + " in the project");
        int n = s.m_columns.size();
        Object[] names = new Object[n];
        Object[] types = new Object[n];
        Object[] keys = new Object[n];
        for (int i = 0; i < n; i++)
        {
            ProjectModel.Column c = s.m_columns.get(i);
            names[i] = c.m_name;
            types[i] = Integer.valueOf(c.m_fullType);
            keys[i] = Integer.valueOf(c.m_key ? 1 : 0);
        }
        return map("status", 0, "ColNum", n, "ColNames", names, "ColTypes", types, "Keys", keys);
    }

    private Map<String, Object> connectorNames(String context)
    {
        List<Object> names = new ArrayList<Object>();
        synchronized (m_model)
        {
            for (String name : m_model.m_adapters.keySet())
                if (context == null || context.isEmpty() || name.startsWith(context))
                    names.add(name);
        }
        return map("status", 0, "adapterNum", names.size(), "adapterNames", names.toArray());
    }

    private Map<String, Object> connector(String method, String name)
    {
        synchronized (m_model)
        {
            ProjectModel.AdapterDef a = m_model.m_adapters.get(name);
            if (a == null)
                return error("no adapter " + name + " in the project");
            switch (method)
            {
                case "startConnector":
                    a.m_running = true;
                    a.m_started = true;
                    LOGGER.info("adapter " + name + " started");
                    return ok();
                case "stopConnector":
                    a.m_running = false;
                    LOGGER.info("adapter " + name + " stopped");
                    return ok();
                case "getConnectorState":
                    return map("status", 0, "adapterState",
                        a.m_running ? ADAPTER_CONTINUOUS : a.m_started ? ADAPTER_DONE : ADAPTER_READY);
                default:
                {
                    List<Object> names = new ArrayList<Object>(a.m_properties.keySet());
                    List<Object> values = new ArrayList<Object>(a.m_properties.values());
                    return map("status", 0, "PropNames", names.toArray(), "PropValues", values.toArray());
                }
            }
        }
    }

    /** The last n lines of the project's log file. */
    private String logLines(int n)
    {
        Path log = m_server.getLogFile().toPath();
        try (InputStream in = Files.newInputStream(log))
        {
            String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
            int from = Math.max(0, lines.length - Math.max(0, n));
            return String.join("\n", Arrays.copyOfRange(lines, from, lines.length));
        }
        catch (IOException e)
        {
            return "";
        }
    }

    private static String str(Object[] args, int i)
    {
        return i < args.length && args[i] != null ? args[i].toString() : null;
    }

    private static int integer(Object[] args, int i)
    {
        if (i >= args.length || !(args[i] instanceof Number))
            throw new IllegalArgumentException("argument " + i + " is not an integer");
        return ((Number) args[i]).intValue();
    }

    private static Double dbl(Object[] args, int i)
    {
        if (i >= args.length || !(args[i] instanceof Number))
            throw new IllegalArgumentException("argument " + i + " is not a number");
        return Double.valueOf(((Number) args[i]).doubleValue());
    }

    /** ok, or an error with the given text. */
    private static Map<String, Object> reply(String failed)
    {
        return failed == null ? ok() : error(failed);
    }

    private static Map<String, Object> ok()
    {
        return map("status", 0);
    }

    private static Map<String, Object> error(String message)
    {
        return map("status", 1, "errMsgs", new Object[] { message });
    }

    private static Map<String, Object> map(Object... kv)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
