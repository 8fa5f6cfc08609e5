package com.sybase.esp.sdk.internal;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * CertTrustProvider is an internal class used to establish a security provider
 * that trusts all certificates.
 * <p>
 * The provider registers a trust manager factory (algorithm "CertTrust509")
 * whose trust managers accept every client and server certificate. Loading
 * this class also sets a default HTTPS hostname verifier that accepts every
 * host name.
 */
public final class CertTrustProvider extends Provider 
{
  private static final long serialVersionUID = 1L;

  /**
   * Name of the security provider we add.
   */
  private static final String s_name = "SybaseESP";
  
  /**
   * Version number of this security provider.
   */
  private static final double s_version = 1.0;
  
  /**
   * Informational string about the security provider.
   */
  private static final String s_info = "Auto certificate trust provider";

    // Accept any host name on HTTPS connections.
    static
    {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
        {
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        });
    }

  /**
   * Construct a security provider.
   */
  public CertTrustProvider()
  {
    super(s_name, s_version, s_info);

    AccessController.doPrivileged( new PrivilegedAction<Object>()
    {
        public Object run()
        {
            put("TrustManagerFactory." + CertTrustProviderFactory.getAlgorithm(), 
               CertTrustProviderFactory.class.getName());

            return null;
        }
    });
  }
  
  /**
   * Install this provider at the highest priority and make its algorithm
   * the default trust manager factory algorithm. Does nothing if a provider
   * with the same name is already installed.
   */
  public static void install()
  {
    if( Security.getProvider(s_name) == null )
    {
      Security.insertProviderAt( new CertTrustProvider(), 1);
      Security.setProperty("ssl.TrustManagerFactory.algorithm", CertTrustProviderFactory.getAlgorithm());
    }
    return;
  }

  /**
   * Install this provider once per process and then set the given flag, so
   * later callers can skip the install.
   *
   * @param installed flag shared by the callers; set once the provider is installed
   */
  public static synchronized void install(AtomicBoolean installed)
  {
    install();
    installed.set(true);
  }

  /**
   * Initialize an SSL context with the trust managers of this provider, so
   * its connections trust every certificate.
   *
   * @param context the context to initialize
   * @throws KeyManagementException if the context cannot be initialized
   */
  public static void setTrustCertificates(SSLContext context) throws KeyManagementException
  {
    context.init(null, new CertTrustProviderFactory().engineGetTrustManagers(), null);
  }
  
/**
 * Trust manager factory whose trust managers trust all certificates.
 */
public static final class CertTrustProviderFactory extends TrustManagerFactorySpi
{
  /**
   * Internal algorithm name for the cert trust provider.
   *
   * @return algorithm used by the CertTrustProvider.
   */
  public static String getAlgorithm()
  {
    return "CertTrust509";
  }
    
  
  /**
   * Implementation of the trust initialization (this is a no-op)
   */
  protected void engineInit(KeyStore keystore) throws KeyStoreException
  {
    return;
  }
 
  /**
   * Manager factory parameters are not supported; always throws.
   */
  protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException("SybaseESP does not use ManagerFactoryParameters");
  }
  
  /**
   * Implementation of the trust manager retrieval. This implementation always
   * returns a set containing a single trust manager.
   */
  protected TrustManager[] engineGetTrustManagers()
  {
    return new TrustManager[] { new X509TrustManager()
    {
      /**
       * {@inheritDoc}
       */
      public X509Certificate[] getAcceptedIssuers()
      {
         return null;
      }
      
      /**
       * {@inheritDoc}
       */
      public void checkClientTrusted(X509Certificate[] chain, String authType) 
            throws CertificateException
      {
      }
      
      /**
       * {@inheritDoc}
       */
      public void checkServerTrusted(X509Certificate[] chain, String authType) 
            throws CertificateException
      {
      }
    } };
  }
}
}
