/*
 * Carries XML-RPC calls in both directions over one WebSocket connection, packing each call into a
 * little-endian binary message of tag-length-value fields. On the calling side XmlRpcClient uses
 * this object as its transport: sendRequest writes the request XML, registers an AsyncResponse
 * under a random UUID in m_pending, sends the message in frames of at most 8192 bytes, and blocks
 * until the matching reply arrives or 60 seconds pass. Incoming frames reach onFrame, where
 * FrameHandler joins fragmented binary messages and hands each complete one to a pool thread
 * running handleBinaryMessage. That method either runs a request on the XmlRpcServer and sends
 * back a response or fault, or parses a response and completes the waiting AsyncResponse.
 * onHandshake must run before any frame arrives, since it sets up the frame handler and the frame
 * connection used for sending.
 */
package com.sybase.esp.cluster.websocket;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;
import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.ws.commons.serialize.CharSetXMLWriter;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.parser.XmlRpcResponseParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.util.SAXParsers;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Connects to a remote server using the WebSocket protocol. 
 */
public class WebSocketHandler implements WebSocket.OnFrame, XmlRpcTransport {

    private static Logger LOGGER = Logger.getLogger(WebSocketHandler.class);

    /**
     * Counter behind newMsgId, guarded by that method's lock.
     */
    private long m_msgIdCounter;

    /**
     * Type factory used by every parser and writer here, taken from the client or the server,
     * whichever this instance was built around.
     */
    private TypeFactory                    m_typeFactory;

    private XmlRpcClient                   m_client;

    private XmlRpcServer                   m_server;

    private WebSocketXmlRpcConfig          m_config;

    private WebSocketContext               m_context;
    
    private ExecutorService                m_pool;
    
    private WebSocketClientFactory         m_webSocketClientFactory;
    
    private WebSocket.Connection           m_connection;

    private WebSocket.FrameConnection      m_frameConnection;
    
    private FrameHandler                   m_frameHandler;
    
    /**
     * Reply slots for requests still waiting, keyed by the UUID string sent as the request id;
     * sendRequest adds and removes entries, handleBinaryMessage completes them.
     */
    private ConcurrentHashMap<String, AsyncResponse> m_pending;
    
    private WebSocketEventHandler          m_eventHandler;
    
    /**
     * Builds the calling side: the client's transport factory returns this object, so each
     * m_client.execute call ends in sendRequest below.
     */
    protected WebSocketHandler() {
        m_config = new WebSocketXmlRpcConfig();
        m_client = new XmlRpcClient();
        m_client.setConfig(m_config);
        m_client.setTransportFactory(new XmlRpcTransportFactory() {
                @Override
                public XmlRpcTransport getTransport() {
                    return WebSocketHandler.this;
                }
            });
        m_typeFactory = m_client.getTypeFactory();
        m_pending = new ConcurrentHashMap<String, AsyncResponse>();
        m_pool = Executors.newCachedThreadPool();
    }
    
    /**
     * Wraps an existing client without installing itself as that client's transport and creates no
     * pool; open creates the pool if it is still null.
     */
    private WebSocketHandler(final XmlRpcClient client) {
        m_client = client;
        m_typeFactory = m_client.getTypeFactory();
        m_config = new WebSocketXmlRpcConfig();
        m_pending = new ConcurrentHashMap<String, AsyncResponse>();
    }
    
    /**
     * Builds the serving side, where requests arriving on the connection are run by the given
     * server; m_client stays null, so open throws IllegalStateException on this instance.
     */
    public WebSocketHandler(final XmlRpcServer server) {
        m_server = server;
        m_typeFactory = m_server.getTypeFactory();
        m_pool = Executors.newCachedThreadPool();
        m_config = new WebSocketXmlRpcConfig();
    }

    /**
     * Set the WebSocket Event Handler
     * @param handler WebSocket Event Handler
     */
    public void setEventHandler(WebSocketEventHandler handler) {
        m_eventHandler = handler;
    }

    /**
     * Connect to the specified remote server
     * @param uri connection URI
     * @throws Exception
     */
    protected void open(final String uri) throws Exception {
        // Uses a five-second connect timeout.
        open(uri, 5, TimeUnit.SECONDS);
    }

    /**
     * Connect to the specified remote server
     * @param uri connection URI
     * @throws Exception
     */
    protected void open(final String uri, final long timeout, final TimeUnit unit) throws Exception {
        // Only an instance built around a client may connect.
        if (m_client == null) {
            throw new IllegalStateException();
        }            
        String wsUri = uri.replace("http://", "ws://").replace("https://", "wss://");
        
        // Each open builds a fresh factory; onClose stops it and clears the field.
        m_webSocketClientFactory = new WebSocketClientFactory();
        
        // Exclude weak ciphers
        m_webSocketClientFactory.getSslContextFactory().setExcludeCipherSuites(new String[] 
        {"SSL_RSA_WITH_DES_CBC_SHA","SSL_DHE_RSA_WITH_DES_CBC_SHA","SSL_DHE_DSS_WITH_DES_CBC_SHA",
            "SSL_RSA_EXPORT_WITH_RC4_40_MD5","SSL_RSA_EXPORT_WITH_DES40_CBC_SHA","SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA","TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384","TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA","TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256","TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256","TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA","TLS_ECDH_ECDSA_WITH_RC4_128_SHA","TLS_ECDH_RSA_WITH_RC4_128_SHA",
            "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA","TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA","SSL_RSA_WITH_RC4_128_SHA",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA","SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA","SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
            "SSL_RSA_WITH_RC4_128_MD5","TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384","TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA","TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA","TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256","TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA","TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA","TLS_ECDHE_RSA_WITH_RC4_128_SHA","TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA","TLS_ECDHE_ECDSA_WITH_NULL_SHA","TLS_ECDHE_RSA_WITH_NULL_SHA",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256","TLS_DHE_DSS_WITH_AES_256_CBC_SHA256","TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA","TLS_DHE_RSA_WITH_AES_128_CBC_SHA256","TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA","TLS_DHE_DSS_WITH_AES_128_CBC_SHA","SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"
        });
        // Exclude obsolete protocols
        m_webSocketClientFactory.getSslContextFactory().addExcludeProtocols(new String[]{"SSLv2Hello"});
        // Both SSLv2Hello and SSLv3 are excluded along with the listed cipher suites, and all SSL
        // settings are made before the factory is started.
        m_webSocketClientFactory.getSslContextFactory().addExcludeProtocols(new String[]{"SSLv3"});

        
        // Started after configuration and before the connection is opened from it.
        m_webSocketClientFactory.start();
        
        // The pool is recreated when onClose has shut it down and set it to null, so the handler
        // can be opened again after a close.
        if (m_pool == null) {
            m_pool = Executors.newCachedThreadPool();
        }
        
        // Opens with this object as the WebSocket listener, waiting at most the given timeout, so
        // onHandshake, onOpen, onFrame and onClose are delivered here.
        m_connection = m_webSocketClientFactory.newWebSocketClient().open(new URI(wsUri + "/websocket"), this, timeout, unit);
    }

    @Override
    public void onClose(final int code, final String reason) {
        // Tells the connection context first, then, only where a factory is set, stops the factory
        // and pool and clears both, and last notifies an event handler that implements OnClose.
        Message._700225.debug(LOGGER, Integer.toString(code), reason);
        if (m_context != null) {
            m_context.onClose(code, reason);
        }
        if (m_webSocketClientFactory != null) {
            // Failures while stopping are swallowed so the fields below are still cleared and the
            // event handler still runs.
            try { 
                m_webSocketClientFactory.stop();
                m_pool.shutdown();
            } catch (final Exception e) {
                // ignored, the connection is going away anyway
            }
            m_webSocketClientFactory = null;
            m_pool = null;
        }
        // The event handler is optional and may implement OnOpen, OnClose, both or neither; each
        // callback is checked separately.
        if (m_eventHandler != null && m_eventHandler instanceof WebSocketEventHandler.OnClose) {
            ((WebSocketEventHandler.OnClose)m_eventHandler).onClose(code, reason);
        }
    }

    @Override
    public void onOpen(final WebSocket.Connection connection) {
        // Replaces the connection stored by open with the one handed over here, and creates the
        // context that handleBinaryMessage binds to pool threads while it runs requests.
        m_connection = connection;
        m_context = new WebSocketContext(new WebSocketClient(this));
        Message._700227.debug(LOGGER);
        if (m_eventHandler != null && m_eventHandler instanceof WebSocketEventHandler.OnOpen) {
            ((WebSocketEventHandler.OnOpen)m_eventHandler).onOpen();
        }
    }

    /**
     * Parses one complete message into tag-length-value fields, then dispatches on the message
     * type: 1 runs the request and sends a reply, 2 completes the waiting AsyncResponse, anything
     * else is logged. For example the bytes 01 00, 02 00 00 00, 01 00 decode as tag 1, length 2,
     * protocol 1. Unknown tags are skipped by their length, and a later field with the same tag
     * overwrites an earlier one.
     */
    private void handleBinaryMessage(final ByteBuffer in) {
        short protocol = -1;
        short type = -1;
        ByteBuffer reqId = null;
        ByteBuffer payload = null;
        // Each field is a short tag followed by an int length and the value
        while (in.hasRemaining()) {
            final short tag = in.getShort();
            final int size = in.getInt();
            // A negative length, or one running past the end, drops the whole message with no
            // reply and no log entry.
            if (size < 0 || size > in.remaining()) {
                // field length does not fit the message, drop it
                return;
            }
            switch (tag) {
            // Tags 1 and 2 read a two-byte value directly, matching the length 2 that every writer
            // in this class puts for them.
            case 1: // protocol version
                protocol = in.getShort();
                break;
            case 2: // message type
                type = in.getShort();
                break;
            case 3: // request id
                // The id and payload are views over the message array, not copies: slice starts at
                // the current position, limit trims it to the field, and the position is then
                // moved past the field.
                reqId = in.slice();
                reqId.limit(size);
                in.position(in.position() + size);
                break;
            case 4: // XML payload
                payload = in.slice();
                payload.limit(size);
                in.position(in.position() + size);
                break;
            default:
                in.position(in.position() + size);
                break;
            }
        }
        // A message without tag 1 leaves protocol at -1 and is rejected here like any other
        // version.
        if (protocol != 1) {
            Message._700235.debug(LOGGER);
            return;
        }
        if (type == 1) {
            // Request
            if (reqId == null) {
                Message._700236.debug(LOGGER);
                return;
            }
            if (payload == null) {
                Message._700237.debug(LOGGER);
                return;
            }
            ByteBuffer out;
            try {
                // The payload view's array, arrayOffset and limit address exactly the payload
                // bytes inside the original message array.
                final XmlRpcRequest request = getRequest(new InputSource(new ByteArrayInputStream(payload.array(), payload.arrayOffset(), payload.limit())));
                
                // Binds this connection's context to the pool thread running the method, until it is done.
                m_context.setContext();
                
                // Execute the XML-RPC method
                final Object result = m_server.execute(request);
                final StringWriter sw = new StringWriter();
                getXmlRpcWriter(sw).write(m_config, result);
                final String responseXmlString = sw.toString();
                
                // The fixed fields below take 36 bytes plus the request id, so 100 extra bytes
                // cover ids up to 64 bytes long, such as the 36-byte UUID strings sendRequest
                // produces.
                int offset = 100;
                final byte[] responseXml = responseXmlString.getBytes(StandardCharsets.UTF_8);

                // Allocate a new byte array
                out = ByteBuffer.allocate(offset + responseXml.length).order(ByteOrder.LITTLE_ENDIAN);
                
                // PROTOCOL_ID
                out.putShort((short) 1);
                // Each field is a short tag, an int length, then the value; here tag 1, length 2,
                // protocol 1.
                out.putInt(2);
                out.putShort((short) 1);
                
                // MESSAGE_TYPE: response
                out.putShort((short) 2);
                out.putInt(2);
                out.putShort((short) 2);
                
                // REQ_ID
                out.putShort((short) 3);
                out.putInt(reqId.limit());
                // Echoes the caller's id bytes unchanged so the caller's lookup in m_pending
                // matches.
                out.put(reqId.array(), reqId.arrayOffset(), reqId.limit());
                
                // Tag 5 carries 1 in a successful reply and 2 in getExceptionReplyBuffer; the
                // reader in this class skips it through its default branch.
                out.putShort((short) 5);
                out.putInt(2);
                out.putShort((short) 1);
                
                // PAYLOAD
                out.putShort((short) 4);
                out.putInt(responseXml.length);
                out.put(responseXml);
                // flip sets the limit to the bytes written, so only the used part of the oversized
                // array is sent below.
                out.flip();
                
            } catch (final Exception ex) {
                Message._700238.debug(LOGGER, ex);
                // Any failure in parsing, running or writing becomes a fault reply carrying the
                // same request id; reqId is non-null here because of the check above.
                out = getExceptionReplyBuffer(ex, reqId);
            } finally {
                // Clears the thread binding on every path, since pool threads are reused for later
                // messages.
                WebSocketContext.clearContext();
            }
            // A send failure is only logged, so a caller waiting in sendRequest on the other end
            // finishes by its timeout.
            try {
                // Send
                sendMessage(out.array(), out.arrayOffset(), out.limit());
            } catch (final Exception e) {
                Message._700239.debug(LOGGER, e);
            }
        } else if (type == 2) {
            // Response
            if (reqId == null) {
                Message._700240.debug(LOGGER);
                return;
            }
            if (payload == null) {
                Message._700241.debug(LOGGER);
                return;
            }
            // Decodes the id with the platform charset, as sendRequest encoded it; UUID text is
            // ASCII, so both sides agree.
            final String thisReqId = new String(reqId.array(), reqId.arrayOffset(), reqId.limit());
            final AsyncResponse response = m_pending.get(thisReqId);
            // A reply whose id is not pending, for example one arriving after the caller timed out
            // and removed its slot, is logged and dropped.
            if(response == null) {
                Message._700242.debug(LOGGER, thisReqId);
            }
            if (response != null) {
                // Parsing mirrors getRequest: external entities are disabled, and a SAX exception
                // wrapping an XmlRpcException is unwrapped.
                final XmlRpcResponseParser parser = new XmlRpcResponseParser(m_config, m_typeFactory);
                try {
                    final XMLReader xr = SAXParsers.newXMLReader();
                    disableExternalEntities(xr);
                    xr.setContentHandler(parser);
                    try {
                        xr.parse(new InputSource(new ByteArrayInputStream(payload.array(), payload.arrayOffset(), payload.limit())));
                    } catch (final SAXException e) {
                        final Exception ex = e.getException();
                        if (ex != null && ex instanceof XmlRpcException) {
                            throw ((XmlRpcException) ex);
                        }
                        throw new XmlRpcException(
                            "Failed to parse server's response: " + e.getMessage(),
                            e);
                    } catch (final IOException e) {
                        throw new XmlRpcException(
                            "Failed to read server's response: " + e.getMessage(),
                            e);
                    }
                    // Each outcome below ends in setResult or setError, which wakes the thread
                    // blocked in sendRequest.
                    if (parser.isSuccess()) {
                        response.setResult(parser.getResult());
                    } else {
                        Throwable cause;
                        // These throws only pick the Throwable to store: the catch below passes
                        // whichever was thrown to setError, so none leaves this method.
                        try {
                            cause = parser.getErrorCause();
                            if (cause == null) {
                                throw new XmlRpcException(
                                    parser.getErrorCode(),
                                    parser.getErrorMessage());
                            }
                            if (cause instanceof XmlRpcException) {
                                throw (XmlRpcException) cause;
                            }
                            if (cause instanceof RuntimeException) {
                                throw (RuntimeException) cause;
                            }
                            throw new XmlRpcException(
                                parser.getErrorCode(),
                                parser.getErrorMessage(), cause);
                        } catch (final Throwable t) {
                            response.setError(t);
                        }
                    }
                } catch (final XmlRpcException e) {
                    response.setError(e);
                }
            }
        } else {
            // Unknown message types are logged with their number and otherwise ignored.
            Message._700243.debug(LOGGER, Integer.toString(type));
        }
    }
    
    /**
     * Parses request XML with a SAX reader that has external entities disabled, and wraps the
     * method name and parameters in an XmlRpcRequest that reports m_config as its configuration. A
     * SAX failure carrying an XmlRpcException is rethrown as that exception; any other parse or
     * read failure becomes a new XmlRpcException with the original as its cause.
     */
    protected XmlRpcRequest getRequest(final InputSource inSource) throws XmlRpcException {
        final XmlRpcRequestParser parser = new XmlRpcRequestParser(m_config, m_typeFactory);
        final XMLReader xr = SAXParsers.newXMLReader();
        disableExternalEntities(xr);
        xr.setContentHandler(parser);
        try {
            xr.parse(inSource);
        } catch (final SAXException e) {
            final Exception ex = e.getException();
            if (ex != null && ex instanceof XmlRpcException) {
                throw ((XmlRpcException) ex);
            }
            throw new XmlRpcException(
                "Failed to parse XML-RPC request: " + e.getMessage(), e);
        } catch (final IOException e) {
            throw new XmlRpcException(
                "Failed to read XML-RPC request: " + e.getMessage(), e);
        }
        final List<?> params = parser.getParams();
        return new XmlRpcRequest() {
            @Override
            public XmlRpcRequestConfig getConfig() {
                return m_config;
            }

            @Override
            public String getMethodName() {
                // Read from the parser on each call, after parsing has finished.
                return parser.getMethodName();
            }

            @Override
            public int getParameterCount() {
                // A request with no parameter list reports zero parameters.
                return params == null ? 0 : params.size();
            }

            @Override
            public Object getParameter(final int pIndex) {
                return params.get(pIndex);
            }
        };
    }

    /**
     * Keeps the parser from resolving external entities in received XML.
     */
    private static void disableExternalEntities(final XMLReader xr) {
        // A reader that does not support these features raises SAXException, which is ignored so
        // parsing still goes ahead.
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final SAXException e) {
            // the parser does not support these features
        }
    }

    /**
     * Returns an XMLWriter instance for writing to the given writer.
     */
    public XmlRpcWriter getXmlRpcWriter(final Writer writer) throws XmlRpcException {
        // Writes the XML declaration in m_config's encoding with no indentation; flushing is
        // turned on because callers read the StringWriter right after writing, and the
        // BufferedWriter would otherwise hold the text back.
        final CharSetXMLWriter xw = new CharSetXMLWriter();
        xw.setDeclarating(true);
        xw.setEncoding(m_config.getEncoding());
        xw.setIndenting(false);
        xw.setFlushing(true);
        final Writer bufW = new BufferedWriter(writer);
        xw.setWriter(bufW);
        return new XmlRpcWriter(m_config, xw, m_typeFactory);
    }

    /**
     * Builds a fault reply for reqId: protocol 1, type 2, tag 5 with value 2, fault code 1001
     * under tag 7 as an 8-byte long, the fixed text under tag 6, and the exception's stack trace
     * under tag 8. Its fixed fields take 56 bytes plus the id, so 100 plus the id and both texts
     * leaves room to spare.
     */
    private ByteBuffer getExceptionReplyBuffer(final Exception ex, final ByteBuffer reqId) {
        int offset = 100 + reqId.limit();
        byte[] faultStringBuf = null;
        
        faultStringBuf = "Caught exception".getBytes(StandardCharsets.UTF_8);

        offset += faultStringBuf.length;

        final byte[] stackTrace = Utils.getStackTrace(ex).getBytes(StandardCharsets.UTF_8);
        
        offset += stackTrace.length;

        // Allocate a new byte array
        final ByteBuffer out = ByteBuffer.allocate(offset).order(ByteOrder.LITTLE_ENDIAN);
        
        // PROTOCOL_ID
        out.putShort((short) 1);
        out.putInt(2);
        out.putShort((short) 1);
        
        // MESSAGE_TYPE: response
        out.putShort((short) 2);
        out.putInt(2);
        out.putShort((short) 2);
        
        // REQ_ID
        out.putShort((short) 3);
        out.putInt(reqId.limit());
        out.put(reqId.array(), reqId.arrayOffset(), reqId.limit());
        
        out.putShort((short) 5);
        out.putInt(2);
        out.putShort((short) 2);

        // FAULT_CODE
        out.putShort((short) 7);
        out.putInt(8);
        out.putLong(1001L);

        if (faultStringBuf != null) {
            // FAULT_STRING
            out.putShort((short) 6);
            out.putInt(faultStringBuf.length);
            out.put(faultStringBuf);

        }
        if (stackTrace != null) {
            // EXCEPTION_STACK
            out.putShort((short) 8);
            out.putInt(stackTrace.length);
            out.put(stackTrace);
        }
        out.flip();

        return out;
    }

    /**
     * Returns 1, 2, 3 and so on; when the counter reaches Long.MAX_VALUE it restarts, so the next
     * id returned is 1. synchronized keeps two callers from getting the same id.
     */
    private synchronized long newMsgId() {
        // Max long is 9223372036854775807;
        if(m_msgIdCounter == Long.MAX_VALUE){
            m_msgIdCounter = 0;
        }
        return ++m_msgIdCounter;
    }
    
    /**
     * This method is called by the XmlRpcClient. Send the XML-RPC method request.
     */
    @Override
    public Object sendRequest(final XmlRpcRequest request) throws XmlRpcException {
        // Get request id
        final String id = UUID.randomUUID().toString();
        // A fresh random UUID string of 36 characters serves as the request id; in the platform
        // charset this ASCII text gives 36 bytes.
        final byte[] reqId = id.getBytes();
        
        // The fixed fields take 64 bytes including the 36-byte id, so 100 bytes of slack cover
        // them, and flip keeps the unused tail from being sent.
        int offset = 100;

        byte[] requestXml = null;
        
        // Marshall the XML-RPC request
        final StringWriter sw = new StringWriter();
        try {
            getXmlRpcWriter(sw).write(request);

            requestXml = sw.toString().getBytes(StandardCharsets.UTF_8);
            
            offset += requestXml.length;

        } catch (final SAXException e) {
            Message._700228.debug(LOGGER, e);
            throw new XmlRpcException("Caught SAXException", e);
        }
        // Registered before sending, so a reply handled at once on a pool thread still finds its
        // slot.
        final AsyncResponse response = new AsyncResponse();
        m_pending.put(id, response);

        final ByteBuffer out = ByteBuffer.allocate(offset).order(ByteOrder.LITTLE_ENDIAN);
        
        // PROTOCOL_ID
        out.putShort((short) 1);
        out.putInt(2);
        out.putShort((short) 1);
        
        // MESSAGE_TYPE: request
        out.putShort((short) 2);
        out.putInt(2);
        out.putShort((short) 1);
        
        // REQ_ID
        out.putShort((short) 3);
        out.putInt(reqId.length);
        out.put(reqId);
        
        // PAYLOAD
        out.putShort((short) 4);
        out.putInt(requestXml.length);
        out.put(requestXml);

        out.flip();
        try {
            sendMessage(out.array(), out.arrayOffset(), out.limit());
        } catch (final IOException e) {
            // A failed send removes the slot at once, since no reply can be matched to it.
            m_pending.remove(id);
            throw new XmlRpcException("Caught IOException", e);
        }
        try {
            // Wait for the result.
            response.waitForResponse(60000);
            m_pending.remove(id);
        } catch (final InterruptedException e) {
            m_pending.remove(id);
            throw new XmlRpcException("Caught InterruptedException", e);
        }
        // No reply after the wait ends in the Timeout exception below; a stored error is rethrown
        // as it is when it is an XmlRpcException or RuntimeException, and wrapped otherwise.
        if (response.hasResponse()) {
            if (response.hasError()) {
                final Throwable error = response.getError();
                if (error instanceof XmlRpcException) {
                    throw (XmlRpcException) error;
                }
                if (error instanceof RuntimeException) {
                    throw (RuntimeException) error;
                }
                throw new XmlRpcException("Unknown Exception", error);
            }
            return response.getResult();
        }
        throw new XmlRpcException("Timeout");
    }
    
   /**
    * Both overloads run through m_client, whose transport is this object when built by the
    * protected constructor, so they end in sendRequest.
    */
   protected Object execute(final String methodName, final List params) throws XmlRpcException {
       return m_client.execute(methodName, params);
   }

   protected Object execute(final String methodName, final Object[] params) throws XmlRpcException {
       return m_client.execute(methodName, params);
   }

    /**
     * Closes connection to the remote server.
     */
    public void close() {
        // Does nothing before a connection exists.
        if (m_connection == null) {
            return;
        }
        m_connection.close();
    }

    public void close(int closeCode, String message) {
        if (m_connection == null) {
            return;
        }
        m_connection.close(closeCode, message);
    }

    /**
     * Joins binary messages that arrive split over several frames. m_opcode is -1 while no
     * fragmented message is open and holds the binary opcode while one is, with its bytes
     * collected in m_buffer.
     */
    private class FrameHandler {
        private byte m_opcode = -1;
        /**
         * One buffer is reused for every fragmented message; reset clears it when a new one
         * starts.
         */
        private ByteArrayOutputStream m_buffer = new ByteArrayOutputStream(1000*1000);

        /**
         * Returns true for frames it takes and false for all others, such as text or control
         * frames, or a binary start frame while a fragmented message is still open. For example, a
         * 20000-byte message from sendMessage arrives as a binary frame of 8192 bytes, a
         * continuation of 8192 and a final continuation of 3616 with the fin bit, and is
         * dispatched once as 20000 bytes.
         */
        private boolean onFrame(final byte flags, final byte opcode, final byte[] data, int offset, int length) {
            if (opcode == m_frameConnection.binaryOpcode()) {
                if(m_opcode == -1) {
                    if ((flags & m_frameConnection.finMask()) != 0) {
                        // An unfragmented message is copied out of the frame's array, so the pool
                        // task owns its bytes after this call returns.
                        m_pool.execute(new BinaryMessageHandler(Arrays.copyOfRange(data, offset, offset + length)));
                    } else {
                        m_buffer.reset();
                        m_buffer.write(data, offset, length);
                        m_opcode = opcode;
                    }
                    return true;
                }
            } else if (opcode == m_frameConnection.continuationOpcode() && m_opcode == m_frameConnection.binaryOpcode()) {
                if ((flags & m_frameConnection.finMask()) != 0) {
                    // Reset before dispatch so the next binary frame starts a new message;
                    // toByteArray gives the task its own copy.
                    m_opcode = -1;
                    m_buffer.write(data, offset, length);
                    m_pool.execute(new BinaryMessageHandler(m_buffer.toByteArray()));
                } else {
                    m_buffer.write(data, offset, length);
                }
                return true;
            }
            return false;
        }
    }
    
    @Override
    public boolean onFrame(final byte flags, final byte opcode, final byte[] data, final int offset, final int length) {
        // Depends on onHandshake having created m_frameHandler.
        return m_frameHandler.onFrame(flags, opcode, data, offset, length);
    }

    @Override
    public void onHandshake(final WebSocket.FrameConnection connection) {
        // Stores the frame connection that sendMessage and FrameHandler use for opcodes, the fin
        // mask and sending, and starts with an empty frame handler.
        m_frameConnection = connection;
        m_frameHandler = new FrameHandler();
    }

    /**
     * Runs one complete message on a pool thread, so a slow method call does not hold up frame
     * delivery; little-endian order matches the writers in this class.
     */
    private class BinaryMessageHandler implements Runnable {
        private final byte[] m_bytes;
        private BinaryMessageHandler(final byte[] bytes){
            m_bytes = bytes;
        }
        @Override
        public void run(){
            final ByteBuffer buf = ByteBuffer.wrap(m_bytes).order(ByteOrder.LITTLE_ENDIAN);
            handleBinaryMessage(buf);
        }
    }
    
    /**
     * One-shot slot shared by the thread in sendRequest and the pool thread handling the reply;
     * m_mutex guards the fields and carries the wake-up.
     */
    private class AsyncResponse {

        private boolean m_hasResponse = false;

        private Throwable m_error;

        private Object m_result;

        private Object m_mutex;

        private AsyncResponse() {
            m_mutex = new Object();
        }

        /**
         * Returns true, if the method has been
         * answered.
         */
        public boolean hasResponse() {
            return m_hasResponse;
        }

        /**
         * Returns true, if the answer was an error.
         */
        public boolean hasError() {
            return m_error != null;
        }

        /**
         * Returns the (asynchronous) servers error.
         */
        public Throwable getError() {
            return m_error;
        }

        /**
         * Returns the servers response.
         */
        public Object getResult() {
            return m_result;
        }

        /**
         * Waits for the server to respond.
         */
        public void waitForResponse(final int timeout) throws InterruptedException {
            synchronized (m_mutex) {
                // Checking the flag under the mutex first means a reply stored before the wait
                // starts is not missed.
                if (m_hasResponse) {
                    return;
                }
                // A positive timeout bounds the wait in milliseconds, zero or less waits until
                // notified; either way the caller must check hasResponse afterwards.
                if (timeout > 0) {
                    m_mutex.wait(timeout);
                } else {
                    m_mutex.wait();
                }
            }
        }

        /**
         * Sets a fault.
         */
        public void setError(final Throwable t) {
            // The value and flag are set under the mutex, so a waiter that sees the flag sees them.
            synchronized (m_mutex) {
                m_error = t;
                m_hasResponse = true;
                m_mutex.notifyAll();
            }
        }

        /**
         * Sets a result.
         */
        public void setResult(final Object pResult) {
            synchronized (m_mutex) {
                m_result = pResult;
                m_hasResponse = true;
                m_mutex.notifyAll();
            }
        }
    }

    /**
     * Splits len bytes starting at off into frames of at most 8192 bytes: the first uses the
     * binary opcode, later ones the continuation opcode, and only the last carries the fin mask.
     * For example 20000 bytes go out as 8192, 8192 and 3616, the last with fin, while 5000 bytes
     * go out as one binary frame with fin; with len 0 no frame is sent. synchronized keeps the
     * frames of two messages from interleaving on the connection.
     */
    synchronized void sendMessage(byte[] bytes, int off, int len) throws IOException {
    	int written = 0; 
	    byte opCode = m_frameConnection.binaryOpcode(); 
	    byte fin = 0; 
	    while (written < len) {
	    	int current_len = len - written;
	    	if (written > 0) { 
	    		opCode = m_frameConnection.continuationOpcode();
	    	}
	    	if (current_len > 8192) {
	    		current_len = 8192;
	    	} else {
	    		fin = m_frameConnection.finMask();
	    	}
	    	m_frameConnection.sendFrame(fin , opCode, bytes, off, current_len);      	
	        written += current_len;
	        off += current_len;
	    }
    }
}
