package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.AdminMethod;
import com.sybase.esp.cluster.ClusterService;
import com.sybase.esp.cluster.RpcMethod;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.websocket.WebSocketHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.ByteArrayParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

/**
 * Cluster RPC service.
 *
 */
@SuppressWarnings("unchecked")
public class RpcService implements com.sybase.esp.cluster.RpcService
{
  private static Logger LOGGER = Logger.getLogger(RpcService.class);

  /**
   * URL to access the node service.
   */
  private URL m_url;

  /**
   * URL to access the admin service.
   */
  private URL m_adminUrl;

  /**
   * Node that this service is running for.
   */
  protected Node m_node;

  /**
   * Web Server.
   */
  protected Server m_server;

  /**
   * Admin web server.
   */
  protected Server m_adminServer;

  /**
   * Factory factory.
   */
  protected NodeRequestProcessorFactoryFactory m_factoryFactory;

  /**
   * Current Client Ip address.
   */
  private static ThreadLocal<String> m_clientIpAddress = new ThreadLocal<String>();

  /**
   * Admin service.
   */
  protected AdminServiceHandler m_adminServiceHandler;

  /**
   * Cluster service.
   */
  protected ClusterServiceHandler m_clusterServiceHandler;

  /**
   * Node service.
   */
  protected NodeServiceHandler m_nodeServiceHandler;

  /**
   * Manager service.
   */
  protected ManagerServiceHandler m_managerServiceHandler;

  /**
   * Controller service.
   */
  protected ControllerServiceHandler m_controllerServiceHandler;

  /**
   * Instance xmlrpc-client.
   */
  protected XmlRpcClient m_client;

  /**
   * Admin xmlrpc-client.
   */
  protected XmlRpcClient m_adminClient;

  /**
   * Get the node that this service is running for.
   * 
   * @return The node that this service is running for
   */
  protected Node getNode()
  {
    return m_node;
  }

  /**
   * Initialize.
   * 
   * @param node
   *          Node that this service is running for
   * @return true if successful
   */
  protected boolean initialize(Node node)
  {
    m_factoryFactory = new NodeRequestProcessorFactoryFactory();

    m_adminServiceHandler = new AdminServiceHandler();
    m_adminServiceHandler.m_service = this;
    m_factoryFactory.addFactory(AdminService.class.getName(), new NodeRequestProcessorFactory(m_adminServiceHandler));

    m_nodeServiceHandler = new NodeServiceHandler();
    m_nodeServiceHandler.m_service = this;
    m_factoryFactory.addFactory(NodeService.class.getName(), new NodeRequestProcessorFactory(m_nodeServiceHandler));

    if (node.isManager())
    {
      m_clusterServiceHandler = new ClusterServiceHandler();
      m_clusterServiceHandler.m_service = this;
      m_factoryFactory.addFactory(ClusterService.class.getName(), new NodeRequestProcessorFactory(
          m_clusterServiceHandler));

      m_managerServiceHandler = new ManagerServiceHandler();
      m_managerServiceHandler.m_service = this;
      m_factoryFactory.addFactory(ManagerService.class.getName(), new NodeRequestProcessorFactory(
          m_managerServiceHandler));
    }

    if (node.isController())
    {
      m_controllerServiceHandler = new ControllerServiceHandler();
      m_controllerServiceHandler.m_service = this;
      m_factoryFactory.addFactory(ControllerService.class.getName(), new NodeRequestProcessorFactory(
          m_controllerServiceHandler));
    }

    Server server = null;
    if (null == node.getConfig().m_xmlrpcConfig.m_url)
    {
      Message._700055.fatal(LOGGER);
      return false;
    }
    else
      server = newServer(node.getConfig().m_xmlrpcConfig.m_url, node.getConfig().m_securityConfig);
    if (server == null)
      return false;

    NodeRpcServlet nodeRpcServlet = new NodeRpcServlet();

    ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    servletContextHandler.setContextPath("/");
    servletContextHandler.addServlet(new ServletHolder(nodeRpcServlet), node.getConfig().m_xmlrpcConfig.m_url.getPath()
        + "/*");
    if (node.isManager())
      servletContextHandler.addServlet(new ServletHolder(new NodeWebSocketServlet(node)), "/websocket");
    server.setHandler(servletContextHandler);
 

    Server adminServer = null;
    
      adminServer = newServer(node.getConfig().m_xmlrpcConfig.m_adminUrl, node.getConfig().m_securityConfig);
    if (adminServer == null)
      return false;

    AdminRpcServlet adminRpcServlet = new AdminRpcServlet();

    servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    servletContextHandler.setContextPath("/");
    servletContextHandler.addServlet(new ServletHolder(adminRpcServlet), node.getConfig().m_xmlrpcConfig.m_adminUrl.getPath() + "/*");
  

    adminServer.setHandler(servletContextHandler);

    XmlRpcClientConfigImpl config;
    config = new XmlRpcClientConfigImpl();
    config.setServerURL(node.getConfig().m_xmlrpcConfig.m_url);
    config.setEnabledForExtensions(false);
    config.setConnectionTimeout(60000);
    config.setReplyTimeout(60000);
    m_client = new XmlRpcClient();
    m_client.setConfig(config);

    config = new XmlRpcClientConfigImpl();
    config.setServerURL(node.getConfig().m_xmlrpcConfig.m_adminUrl);
    config.setEnabledForExtensions(false);
    config.setConnectionTimeout(60000);
    config.setReplyTimeout(60000);
    m_adminClient = new XmlRpcClient();
    m_adminClient.setConfig(config);

    m_server = server;
    m_adminServer = adminServer;
    m_node = node;

    try
    {
      URL tmp = m_node.getConfig().m_xmlrpcConfig.m_url;
      m_url = new URL(tmp.getProtocol() + "://" + tmp.getHost() + ":" + tmp.getPort());
      tmp = m_node.getConfig().m_xmlrpcConfig.m_adminUrl;
      m_adminUrl = new URL(tmp.getProtocol() + "://" + tmp.getHost() + ":" + tmp.getPort());
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Create a server.
   * 
   * @param url
   * @return server, or null if the protocol is not supported
   */
  private Server newServer(URL url, SecurityConfig securityConfig)
  {
    Server server = new Server();

    int port = url.getPort();

    if (url.getProtocol().equalsIgnoreCase("http"))
    {
      SelectChannelConnector connector = new SelectChannelConnector();
      connector.setPort(port);
      connector.setMaxIdleTime(300000);
      connector.setStatsOn(true);
      connector.setReuseAddress(true);
      server.addConnector(connector);

      Message._700056.info(LOGGER, Integer.toString(port));
    }
    else if (url.getProtocol().equalsIgnoreCase("https"))
    {

      char[] keyPassword = securityConfig.m_keyPassword;
      char[] CertsPasword = securityConfig.m_keyStorePassword;

      SslContextFactory sslContextFactory = new SslContextFactory(securityConfig.m_keyStoreFile);

      sslContextFactory.setKeyStorePath(securityConfig.m_keyStoreFile);
      sslContextFactory.setKeyStoreType(securityConfig.m_keyStoreType);

      if (keyPassword != null)
        sslContextFactory.setKeyManagerPassword(String.valueOf(keyPassword));
      else
        Message._700057.info(LOGGER);

      if (CertsPasword != null)
        sslContextFactory.setKeyStorePassword(String.valueOf(CertsPasword));
      else
        Message._700058.info(LOGGER);

      sslContextFactory.setExcludeCipherSuites(new String[] { "SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA",
          "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
          "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
          "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
          "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
          "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
          "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_RSA_WITH_RC4_128_SHA",
          "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA",
          "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
          "SSL_RSA_WITH_RC4_128_MD5", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
          "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
          "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
          "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_NULL_SHA", "TLS_ECDHE_RSA_WITH_NULL_SHA",
          "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
          "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
          "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
          "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA" });
      sslContextFactory.setExcludeProtocols("SSLv2Hello", "SSLv3");

      SslSelectChannelConnector sslConnector = new SslSelectChannelConnector(sslContextFactory);
      sslConnector.setPort(port);
      sslConnector.setMaxIdleTime(300000);
      sslConnector.setStatsOn(true);
      sslConnector.setReuseAddress(true);
      server.addConnector(sslConnector);
      Message._700059.info(LOGGER, Integer.toString(port));
    }
    else
    {
      Message._700060.fatal(LOGGER, url.getProtocol());
      return null;
    }
    return server;
  }

  /**
   * Get the client identification for the current thread.
   * 
   * @return A fixed token string
   */
  protected String getClientIpAddress()
  {
    return "tokenString";
  }

  /**
   * Get the URL.
   * 
   * @return the URL to access the web service
   */
  protected URL getUrl()
  {
    return m_url;
  }

  /**
   * Get the admin URL.
   * 
   * @return the URL to access the admin service
   */
  protected URL getAdminUrl()
  {
    return m_adminUrl;
  }

  /**
   * Start the service.
   * 
   * @throws Exception
   */
  protected void start() throws Exception
  {
    Message._700061.info(LOGGER);
    m_adminServer.start();
    m_server.start();
    Message._700062.info(LOGGER);
  }

  /**
   * Stop the service.
   * 
   * @throws Exception
   */
  protected void stop() throws Exception
  {
    Message._700063.info(LOGGER);
    m_server.stop();
    m_adminServer.stop();
    Message._700064.info(LOGGER);
  }

  /**
   * Execute an rpc and return the response.
   * 
   * @param rpcMethod
   *          AdminMethod value to use the admin rpc
   * @param value
   *          Value object to pass as the single argument
   * 
   * @return The rpc response as a Map, or the failure result built with message code 705030 if there was an exception
   */
  @Override
  public Map<String, Object> execute(RpcMethod rpcMethod, Map<String, Object> value)
  {
    Vector<Object> params = new Vector<Object>();
    params.add(value);
    try
    {
      if (rpcMethod instanceof AdminMethod)
        return (Map) m_adminClient.execute(rpcMethod.getMethod(), params);
      else
        return (Map) m_client.execute(rpcMethod.getMethod(), params);
    }
    catch (XmlRpcException e)
    {
      return Utils.rpcFailure(Message._705030, e, rpcMethod.getMethod());
    }
  }

  /**
   * Admin XML-RPC servlet.
   */
  private class AdminRpcServlet extends XmlRpcServlet
  {
    /**
     * Create a new servlet instance.
     */
    public AdminRpcServlet()
    {
      super();
    }

    /**
     * Create the handler mapping for the request.
     */
    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException
    {
      PropertyHandlerMapping mapping = new PropertyHandlerMapping();
      mapping.setRequestProcessorFactoryFactory(m_factoryFactory);
      mapping.addHandler("Admin", AdminService.class);
      return mapping;
    }

    /**
     * Create a new XML-RPC property handler mapping for reading the handler mapping from a property file. This method is not supported for this class.
     * 
     * @exception XmlRpcException
     *              Always thrown
     * 
     * @param url
     *          URL of the property file
     */
    @Override
    protected PropertyHandlerMapping newPropertyHandlerMapping(URL url) throws IOException, XmlRpcException
    {
      throw new XmlRpcException("newPropertyHandlerMapping() method not supported");
    }

    /**
     * Create a new XmlRpcServletServer.
     */
    @Override
    protected XmlRpcServletServer newXmlRpcServer(ServletConfig config) throws XmlRpcException
    {
      XmlRpcServletServer server = super.newXmlRpcServer(config);
      XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) server.getConfig();

      serverConfig.setEnabledForExtensions(false);
      serverConfig.setContentLengthOptional(true);

      return server;
    }

    /**
     * Process a post request.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
      m_clientIpAddress.set(request.getRemoteAddr());
      super.doPost(request, response);
    }
  }

  /**
   * Node XML-RPC servlet.
   */
  private class NodeRpcServlet extends XmlRpcServlet
  {
    /**
     * Create a new servlet instance.
     */
    public NodeRpcServlet()
    {
      super();
    }

    /**
     * Create the handler mapping for the request.
     */
    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException
    {
      PropertyHandlerMapping mapping = new PropertyHandlerMapping();
      mapping.setRequestProcessorFactoryFactory(m_factoryFactory);
      mapping.addHandler("Node", NodeService.class);
      if (m_node.isManager())
      {
        mapping.addHandler("Cluster", ClusterService.class);
        mapping.addHandler("Manager", ManagerService.class);
      }
      if (m_node.isController())
        mapping.addHandler("Controller", ControllerService.class);
      return mapping;
    }

    /**
     * Create a new XML-RPC property handler mapping for reading the handler mapping from a property file. This method is not supported for this class.
     * 
     * @exception XmlRpcException
     *              Always thrown
     * 
     * @param url
     *          URL of the property file
     */
    @Override
    protected PropertyHandlerMapping newPropertyHandlerMapping(URL url) throws IOException, XmlRpcException
    {
      throw new XmlRpcException("newPropertyHandlerMapping() method not supported");
    }

    /**
     * Create a new XmlRpcServletServer.
     */
    @Override
    protected XmlRpcServletServer newXmlRpcServer(ServletConfig config) throws XmlRpcException
    {
      XmlRpcServletServer server = super.newXmlRpcServer(config);
      XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) server.getConfig();

      serverConfig.setEnabledForExtensions(true); // nodes send Id values to each other (getNodeClient)
      serverConfig.setContentLengthOptional(true);
      // A serialized value is read only when it holds the JDK's and the product's own classes.
      server.setTypeFactory(new TypeFactoryImpl(server) {
        @Override
        public TypeParser getParser(XmlRpcStreamConfig pConfig, NamespaceContextImpl pContext, String pURI, String pLocalName)
        {
          if (!XmlRpcWriter.EXTENSIONS_URI.equals(pURI) || !SerializableSerializer.SERIALIZABLE_TAG.equals(pLocalName)) {
            return super.getParser(pConfig, pContext, pURI, pLocalName);
          }
          return new ByteArrayParser() {
            @Override
            public Object getResult() throws XmlRpcException
            {
              try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) super.getResult()));
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.sybase.esp.**;!*"));
                return in.readObject();
              } catch (Exception e) {
                throw new XmlRpcException("Failed to read result object: " + e.getMessage(), e);
              }
            }
          };
        }
      });

      return server;
    }

    /**
     * Process a post request.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
      m_clientIpAddress.set(request.getRemoteAddr());
      super.doPost(request, response);
    }
  }

  /**
   * Factory factory to create service handlers.
   */
  private class NodeRequestProcessorFactoryFactory implements RequestProcessorFactoryFactory
  {
    TreeMap<String, RequestProcessorFactory> m_factoryMap = new TreeMap<String, RequestProcessorFactory>();

    /**
     * Add a factory.
     * 
     * @param interfaceName
     *          Interface class name to add
     * @param factory
     *          Factory associated with interfaceName to add
     */
    private void addFactory(String interfaceName, RequestProcessorFactory factory)
    {
      m_factoryMap.put(interfaceName, factory);
    }

    /**
     * Return the request processor factory for the specified service interface class name.
     * 
     * @param clazz
     *          Service interface class for which to get the request processor factory
     * @return request processor factory for the specified service interface class name
     */
    public RequestProcessorFactory getRequestProcessorFactory(Class clazz) throws XmlRpcException
    {
      try
      {
        return m_factoryMap.get(clazz.getName());
      }
      catch (Exception e)
      {
        throw new XmlRpcException(null, e);
      }
    }
  }

  /**
   * Factory returning a fixed service handler.
   */
  private class NodeRequestProcessorFactory implements RequestProcessorFactoryFactory.RequestProcessorFactory
  {
    /**
     * Object to be used to process a request.
     */
    Object m_object;

    /**
     * Constructor.
     * 
     * @param object
     *          Service handler
     */
    private NodeRequestProcessorFactory(Object object)
    {
      m_object = object;
    }

    /**
     * Return the request processor object.
     * 
     * @param xmlRpcRequest
     *          Request for which to get the request processor
     * @return request processor object
     */
    public Object getRequestProcessor(XmlRpcRequest xmlRpcRequest) throws XmlRpcException
    {
      return m_object;
    }
  }

  /**
   * Web socket servlet.
   */
  private class NodeWebSocketServlet extends WebSocketServlet
  {
    private XmlRpcServer m_xmlRpcServer;

    /**
     * Instance web socket servlet.
     * 
     * @param node
     */
    public NodeWebSocketServlet(Node node)
    {
      m_xmlRpcServer = new XmlRpcServer();
      PropertyHandlerMapping mapping = new PropertyHandlerMapping();
      mapping.setRequestProcessorFactoryFactory(m_factoryFactory);
      try
      {
        mapping.addHandler("Node", NodeService.class);
        if (node.isManager())
        {
          mapping.addHandler("Cluster", ClusterService.class);
          mapping.addHandler("Manager", ManagerService.class);
        }
        if (node.isController())
          mapping.addHandler("Controller", ControllerService.class);
      }
      catch (XmlRpcException e)
      {
        e.printStackTrace();
      }
      m_xmlRpcServer.setHandlerMapping(mapping);
    }

    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol)
    {
      m_clientIpAddress.set(request.getRemoteAddr());
      return new WebSocketHandler(m_xmlRpcServer);
    }
  }
}
