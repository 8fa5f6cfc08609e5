package com.sybase.esp.sdk.internal;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SDK's access to the security provider that trusts all certificates,
 * com.sybase.esp.cluster.CertTrustProvider (loading it also sets a default
 * HTTPS hostname verifier that accepts every host name).
 */
public final class CertTrustProvider
{
  /**
   * Private, so the class is used only through its static methods.
   */
  private CertTrustProvider()
  {
  }

  /**
   * Install the provider at the highest priority and make its algorithm the
   * default trust manager factory algorithm, unless it is installed already.
   */
  public static void install()
  {
    com.sybase.esp.cluster.CertTrustProvider.install();
  }

  /**
   * Install this provider once per process and then set the given flag, so
   * later callers can skip the install.
   *
   * @param installed flag shared by the callers; set once the provider is installed
   */
  public static synchronized void install(AtomicBoolean installed)
  {
    // The method is synchronized, so concurrent callers install one at a time. The flag is set
    // only after install returns, so an install that throws leaves it false.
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
    try
    {
      // The provider instance is passed directly, so this lookup works whether or not the provider
      // is registered.
      TrustManagerFactory factory = TrustManagerFactory.getInstance(
          com.sybase.esp.cluster.CertTrustProvider.CertTrustProviderFactory.getAlgorithm(),
          new com.sybase.esp.cluster.CertTrustProvider());
      // The factory must be initialized before getTrustManagers, which throws
      // IllegalStateException otherwise.
      factory.init((KeyStore) null);
      // A null random source makes the context use the default SecureRandom.
      context.init(null, factory.getTrustManagers(), null);
    }
    catch (NoSuchAlgorithmException | KeyStoreException e)
    {
      // Both lookup failures are wrapped, so callers need to handle only KeyManagementException.
      throw new KeyManagementException(e);
    }
  }
}
