/*
 * Starts an embedded Jetty server that serves a SOAP endpoint, a REST endpoint and, optionally, a
 * WebSocket endpoint for event streaming. Settings come from esp_wsp.xml, which the static
 * initializer loads once into shared static fields. main builds the cluster connection URI, sets
 * up the metadata service through init, and leaves early if the feature is disabled. It then
 * builds the WebSocket connector and handler when enabled and calls start. start wires plain or
 * SSL connectors by protocol, binds each web app context to its connector by name, and blocks
 * until the server stops.
 */
package com.sybase.esp.wsp;

import com.sybase.esp.sdk.SDK;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.esp.system.crypto.SymmetricCipher;
import com.sybase.esp.system.nio.charset.StandardCharsets;
import com.sybase.esp.wsp.socket.ESPWebSocket;
import com.sybase.esp.wsp.socket.WebSocketProviderConnection;
import com.sybase.esp.wsp.socket.message.formatter.MetadataService;
import com.sybase.esp.wsp.socket.message.handler.SocketMessageHandler;
import com.sybase.esp.wsp.socket.message.handler.WebSocketMessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

public class WSProvider {
	/**
	 * Fallback form size in bytes, used when the configured size is negative.
	 */
	private static final int DEFAULT_MAX_FORM_CONTENT_SIZE = 200000;
	/**
	 * Idle timeout in milliseconds for every connector: 300000 ms, or five minutes.
	 */
	private static final int CONNECTOR_MAX_IDLE_TIME = 300000;
	private static final String NEWLINE = WSPConstants.NEWLINE;

	/*******************************
	 * WSP params
	 ********************************/
	public static final DefaultClusterConnectionDetails s_defaultClusterConnDetails;
	public static XMLConfiguration wspXmlConfig;
	public static String xmlConfigFileName = "esp_wsp.xml";
	public static final WebSocketProviderConnection s_webSocketProviderConnection;
	public static String _soapPort;
	public static String _restPort;
	public static String _wsPort;
	public static String _wsSecured;
	
	protected Server wsp_server;

	/**
	 * Bounded to 1024 entries and shared by every WebSocket this instance opens.
	 */
	private LinkedBlockingQueue<String> espInputEventQ = new LinkedBlockingQueue<String>(
			1024);

	/* Post Message Params for WebSockets */
	private int maxTextMessageSize = 16 * 1024;
	/**
	 * 300000 / 1000 gives 300 seconds, the same timeout the connectors use.
	 */
	private int maxIdleTimeSeconds = CONNECTOR_MAX_IDLE_TIME / 1000;

	private volatile boolean isStopRequested = false;
	private SymmetricCipher m_cipher;

	static {
		// Runs once at class load, so every use of the static config fields sees the same parsed
		// file.
		DefaultClusterConnectionDetails defaultClusterConnDetails = new DefaultClusterConnectionDetails();
		WebSocketProviderConnection webSocketProviderConnection = new WebSocketProviderConnection();

		try {
			wspXmlConfig = new XMLConfiguration(xmlConfigFileName);
		    defaultClusterConnDetails.setServerName(wspXmlConfig
					.getString("DefaultCluster.Hostname"));
			defaultClusterConnDetails.setServerPort(wspXmlConfig
					.getString("DefaultCluster.Port"));
			defaultClusterConnDetails.setServerCredType(wspXmlConfig
					.getString("DefaultCluster.Authtype"));
			defaultClusterConnDetails.setServerCredData(wspXmlConfig
					.getString("DefaultCluster.Authdata"));
			defaultClusterConnDetails.setServerSsl(new Boolean(wspXmlConfig
					.getString("DefaultCluster.SslEnabled")));
			defaultClusterConnDetails.setWorkspace(wspXmlConfig
					.getString("DefaultCluster.Workspace"));
		
			webSocketProviderConnection.setPort(wspXmlConfig
					.getString("webSocket.webSocketPort"));
			webSocketProviderConnection.setSecured(Boolean.valueOf(wspXmlConfig
					.getString("webSocket.secured")));
			webSocketProviderConnection.setEnabled(Boolean.valueOf(wspXmlConfig
					.getString("webSocket.[@enabled]")));
		} catch (ConfigurationException e) {
			// A parse failure is only printed; loading continues with whatever details were set
			// before the failure.
			System.out.println("ConfigurationException occurred while parsing WSP configuration file: "
							+ new File(xmlConfigFileName).getAbsolutePath() + e.getMessage());
		}
		// An invalid default cluster only produces a warning; startup is not stopped here.
		if (defaultClusterConnDetails.validate() == false) {
			System.out
					.println(NEWLINE + "Warning: Default cluster configuration is not valid");
		}
		// The final fields are assigned once, after the try block, whichever way it ended.
		s_defaultClusterConnDetails = defaultClusterConnDetails;
		s_webSocketProviderConnection = webSocketProviderConnection;
	}

	private static WebSocketMessageHandler mHandler;
	private static WebSocketHandler wsHandler;
	private static Connector wsConnector;

	/**
	 * Startup order matters. The metadata service is set up before the enabled check, so a
	 * disabled setup must stop the SDK before returning. The WebSocket parts are built before
	 * start, because start blocks on join.
	 */
	public static void main(String args[]) throws Exception {
		WSProvider instance = new WSProvider();
		String default_auth_type = wspXmlConfig
				.getString("DefaultCluster.Authtype");
		String default_host = wspXmlConfig.getString("DefaultCluster.Hostname");
		String default_port = wspXmlConfig.getString("DefaultCluster.Port");
		String strSslEnable = wspXmlConfig
				.getString("DefaultCluster.SslEnabled");
		String esp_connection_protocol = "esp";

		// A missing SslEnabled value leaves the plain "esp" scheme; "true" in any case selects
		// "esps".
		if (strSslEnable != null) {
			boolean is_ssl_enable = new Boolean(strSslEnable);
			if (is_ssl_enable) {
				esp_connection_protocol = "esps";
			} else
				esp_connection_protocol = "esp";
		}
		String default_esp_connection_uri = esp_connection_protocol + "://"+ default_host + ":" + default_port;
		// Passes the default auth type and URI to MetadataService.getInstance.
		instance.init(default_auth_type, default_esp_connection_uri);
		_soapPort = "9090";
		_restPort = "9091";
		boolean isWEbSocketEnabled = true;
		String protocol = "http";
		_wsPort = "9092";
		_wsSecured = "false";
		
		// The hard-coded ports and protocol above are replaced by config values here.
		String isWSEnabled = wspXmlConfig.getString("[@enabled]");
		_soapPort = wspXmlConfig.getString("soapPort");
		_restPort = wspXmlConfig.getString("restPort");
		protocol = wspXmlConfig.getString("protocol");
		// A missing attribute counts as false, because new Boolean(null) is false.
		if (!new Boolean(isWSEnabled)) {
			System.out.println("The ESP Web Service Provider feature is not enabled in the configuration");
			// init started the SDK, whose threads would keep the program running
			SDK.getInstance().stop();
			return;
		}

		System.out.println(NEWLINE + "Starting the ESP Web Service Provider and configuring the SOAP server and REST server...");
		
		// When WebSockets are disabled, both static fields stay null and start adds neither.
		if (s_webSocketProviderConnection.getEnabled() == true) {
			wsConnector = instance.getWsConnector(new Integer(
					s_webSocketProviderConnection.getPort()));
			wsHandler = instance.getWsHandler();
		}
		instance.start(new Integer(_soapPort), new Integer(_restPort), protocol, wsConnector,
				wsHandler);
	}

	/**
	 * Builds a plain or SSL connector on the given port, chosen by the webSocket secured setting.
	 * The SSL branch reads keystore settings and excludes the listed suites and protocols.
	 */
	private SelectChannelConnector getWsConnector(int port) throws CipherException {
		SelectChannelConnector wsConnector = null;
		if (s_webSocketProviderConnection.getSecured() == false) {
			wsConnector = new SelectChannelConnector();
			wsConnector.setName("wsconnector");
			wsConnector.setPort(port);
			wsConnector.setMaxIdleTime(CONNECTOR_MAX_IDLE_TIME);
			wsConnector.setStatsOn(true);
			wsConnector.setReuseAddress(true);

		} else {
			String keystType = wspXmlConfig
					.getString("Security.Keystore.Type");
			String keystFile = wspXmlConfig
					.getString("Security.Keystore.File");
			String keystPwd = wspXmlConfig
					.getString("Security.Keystore.Password");
			String isEncPwd = wspXmlConfig
					.getString("Security.Keystore.Password[@encrypted]");
			String cipher_key_file_path = wspXmlConfig
					.getString("Security.Cipher.File");
			// The keystore password in the config is decrypted with the key from the cipher file
			// only when its encrypted attribute says "true".
			if (isEncPwd.equalsIgnoreCase("true")) {
				m_cipher = SymmetricCipher.getInstance(SymmetricCipher.Key
						.getInstance(new File(cipher_key_file_path)));
				try {
					keystPwd = new String(m_cipher.decrypt(keystPwd
							.getBytes(StandardCharsets.UTF_8)),
							StandardCharsets.UTF_8);
				} catch (Exception e) {
					// A failed decryption is only printed, and the password text from the config
					// is used unchanged.
					System.out.println("Exception occurred while decrypting password: " + e.getMessage());
				}
			}
			SslContextFactory sslContextFactory = new SslContextFactory(
					keystFile);
			sslContextFactory.setKeyStorePath(keystFile);
			sslContextFactory.setKeyStoreType(keystType);
			// With no password configured, the factory's own password defaults are left as they
			// are.
			if (keystPwd != null) {
				sslContextFactory.setKeyStorePassword(keystPwd);
				sslContextFactory.setKeyManagerPassword(keystPwd);
			}
			// Remove weak ciphers
			sslContextFactory.setExcludeCipherSuites(excludedSuites);
			// SSLv2Hello and SSLv3 are refused on top of the excluded cipher suites.
			String[] excludedProtocols = { "SSLv2Hello", "SSLv3" };
			sslContextFactory.setExcludeProtocols(excludedProtocols);
			wsConnector = new SslSelectChannelConnector(
					sslContextFactory);
			wsConnector.setName("wsconnector");
			wsConnector.setPort(port);
			wsConnector.setMaxIdleTime(CONNECTOR_MAX_IDLE_TIME);
			wsConnector.setStatsOn(true);
			wsConnector.setReuseAddress(true);
		}
		System.out.println(NEWLINE + "Set the WebSocket connector port: "+ port);
		return wsConnector;
	}

	/**
	 * Directory listings are off on the wrapped resource handler, which sees every request the
	 * WebSocket handler does not upgrade.
	 */
	private WebSocketHandler getWsHandler() {
		ResourceHandler resourcehandler = new ResourceHandler();
		resourcehandler.setDirectoriesListed(false);
		// No resource base is set, so no files from the working directory are served
		wsHandler = new ESPWebSocketHandler();
		wsHandler.setHandler(resourcehandler);
		return wsHandler;
	}

	/**
	 * Calls MetadataService.getInstance with the default auth type and URI; the returned instance
	 * is not kept.
	 */
	public void init(String authtype, String uri) {
		MetadataService.getInstance(authtype, uri);
	}

	/**
	 * Builds connectors for "http" or "https" only; any other protocol value adds none. Each web
	 * app context is bound by name to one connector, so the SOAP and REST servlets share the
	 * /espws path without clashing. The call blocks in join until the server stops.
	 */
	protected void start(int soap_port, int rest_port, String protocol, Connector wsConnector, WebSocketHandler wsHandler) throws Exception {
		Server jetty_server = new Server();
		if (protocol.equalsIgnoreCase("http")) {
			SelectChannelConnector soapConnector = new SelectChannelConnector();
			soapConnector.setName("soapconnector");
			soapConnector.setPort(soap_port);
			soapConnector.setMaxIdleTime(CONNECTOR_MAX_IDLE_TIME);
			soapConnector.setStatsOn(true);
			soapConnector.setReuseAddress(true);

			SelectChannelConnector restConnector = new SelectChannelConnector();
			restConnector.setName("restconnector");
			restConnector.setPort(rest_port);
			restConnector.setMaxIdleTime(CONNECTOR_MAX_IDLE_TIME);
			restConnector.setStatsOn(true);
			restConnector.setReuseAddress(true);

			List<Connector> connectorList = new ArrayList<Connector>();
			connectorList.add(soapConnector);
			connectorList.add(restConnector);
			// The WebSocket connector is added only when main built one, and it is kept with
			// whatever security it was given.
			if (wsConnector != null) {
				connectorList.add(wsConnector);
			}
			Connector[] connectors = new Connector[connectorList.size()];
			connectorList.toArray(connectors);
			jetty_server.setConnectors(connectors);

		} else if (protocol.equalsIgnoreCase("https")) {
			// Same keystore and password handling as the secured WebSocket connector, but one
			// factory is shared by the SOAP and REST connectors.
			String keystType = wspXmlConfig
					.getString("Security.Keystore.Type");
			String keystFile = wspXmlConfig
					.getString("Security.Keystore.File");
			String keystPwd = wspXmlConfig
					.getString("Security.Keystore.Password");
			String isEncPwd = wspXmlConfig
					.getString("Security.Keystore.Password[@encrypted]");
			String cipher_key_file_path = wspXmlConfig
					.getString("Security.Cipher.File");
			if (isEncPwd.equalsIgnoreCase("true")) {
				m_cipher = SymmetricCipher.getInstance(SymmetricCipher.Key
						.getInstance(new File(cipher_key_file_path)));
				try {
					keystPwd = new String(m_cipher.decrypt(keystPwd
							.getBytes(StandardCharsets.UTF_8)),
							StandardCharsets.UTF_8);
				} catch (Exception e) {
					System.out.println("Exception occurred while decrypting password: " + e.getMessage());
				}
			}

			SslContextFactory sslContextFactory = new SslContextFactory(
					keystFile);
			sslContextFactory.setKeyStorePath(keystFile);
			sslContextFactory.setKeyStoreType(keystType);
			if (keystPwd != null) {
				sslContextFactory.setKeyStorePassword(keystPwd);
				sslContextFactory.setKeyManagerPassword(keystPwd);
			}
			// Remove weak ciphers
			sslContextFactory.setExcludeCipherSuites(excludedSuites);
			String[] excludedProtocols = { "SSLv2Hello", "SSLv3" };
			sslContextFactory.setExcludeProtocols(excludedProtocols);

			SslSelectChannelConnector soapConnector = new SslSelectChannelConnector(
					sslContextFactory);
			soapConnector.setName("soapconnector");
			soapConnector.setPort(soap_port);
			soapConnector.setMaxIdleTime(CONNECTOR_MAX_IDLE_TIME);
			soapConnector.setStatsOn(true);
			soapConnector.setReuseAddress(true);

			SslSelectChannelConnector restConnector = new SslSelectChannelConnector(
					sslContextFactory);
			restConnector.setName("restconnector");
			restConnector.setPort(rest_port);
			restConnector.setMaxIdleTime(CONNECTOR_MAX_IDLE_TIME);
			restConnector.setStatsOn(true);
			restConnector.setReuseAddress(true);
			List<Connector> connectorList = new ArrayList<Connector>();
			// List order does not route anything; each context picks its connector by name.
			connectorList.add(restConnector);
			connectorList.add(soapConnector);
			if (wsConnector != null) {
				connectorList.add(wsConnector);
			}
			Connector[] connectors = new Connector[connectorList.size()];
			connectorList.toArray(connectors);
			jetty_server.setConnectors(connectors);

		}
		System.out.println(NEWLINE + "Set the SOAP connector protocol and port: "
				+ protocol + ", " + soap_port);
		System.out.println("Set the REST connector protocol and port: " + protocol
				+ ", " + rest_port + NEWLINE + NEWLINE);
		// A negative configured size falls back to 200000 bytes.
		int maxFormContentSize = DEFAULT_MAX_FORM_CONTENT_SIZE;
		String maxFormContentSizeA = wspXmlConfig.getString("maxFormContentSize");
		maxFormContentSize = new Integer(maxFormContentSizeA);
		if (maxFormContentSize < 0) {
			maxFormContentSize = DEFAULT_MAX_FORM_CONTENT_SIZE;
		}
		// TODO: it seems that maxFormContentSize also limits post req body.
		// Should use espws Context handler and connector to limit body size.
		WebAppContext soapContext = new WebAppContext();
		soapContext.setParentLoaderPriority(true);
		soapContext.setContextPath("/espws");
		soapContext.addServlet("org.apache.axis2.transport.http.AxisServlet",
				"/services/*");
		soapContext.setResourceBase("webapps/axis2");
		soapContext.setMaxFormContentSize(maxFormContentSize);
		// Only requests that arrive on the connector named "soapconnector" reach the Axis2
		// servlet.
		soapContext.setConnectorNames(new String[] { "soapconnector" });
		WebAppContext restContext = new WebAppContext();
		restContext.setParentLoaderPriority(true);
		restContext.setContextPath("/espws");
		restContext.addServlet("com.sybase.esp.wsp.rest.RestWSProvider",
				"/restservice/*");
		restContext.setResourceBase("webapps/axis2");
		restContext.setMaxFormContentSize(maxFormContentSize);
		// Only requests on "restconnector" reach the REST servlet, under /espws/restservice.
		restContext.setConnectorNames(new String[] { "restconnector" });
		HandlerList handlers = new HandlerList();
		// HandlerList tries handlers in order, so the WebSocket handler sees each request first
		// and passes on any it does not upgrade.
		if (wsHandler != null) {
			handlers.setHandlers(new Handler[] { wsHandler, restContext,
					soapContext });
		} else {
			handlers.setHandlers(new Handler[] { restContext, soapContext });
		}
		// Keeps Jasper from compiling JSPs through the JSR 199 compiler API.
		System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");
		jetty_server.setHandler(handlers);
		wsp_server = jetty_server;
		wsp_server.start();
		System.out.println("ESP Web Service Provider server has been started");
		// Blocks the calling thread until the server stops.
		wsp_server.join();
	}


	/**
	 * Cipher suites removed from every SSL context built in this class, for both the WebSocket
	 * connector and the SOAP/REST connectors.
	 */
	private String[] excludedSuites = { "SSL_RSA_WITH_DES_CBC_SHA",
			"SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
			"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
			"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
			"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
			"TLS_ECDH_RSA_WITH_RC4_128_SHA", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
			"TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA",
			"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
			"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_MD5",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
			"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_NULL_SHA",
			"TLS_ECDHE_RSA_WITH_NULL_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
			"TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
			"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA" };

	/**
	 * Opens one ESPWebSocket per upgrade request; the subprotocol and request are not used.
	 */
	class ESPWebSocketHandler extends WebSocketHandler {
		@Override
		public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
			// Every connection gets the same handler instance and overwrites the shared static
			// field with it.
			mHandler = SocketMessageHandler.getInstance();
			// All sockets share this instance's input queue, with 16 KB text messages and the
			// 300-second idle limit.
			return new ESPWebSocket(mHandler, espInputEventQ, maxTextMessageSize,
					maxIdleTimeSeconds);

		}

	}

}
