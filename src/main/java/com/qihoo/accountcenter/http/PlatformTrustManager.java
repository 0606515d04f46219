/*
 * A trust manager for the HTTPS client that hands each server chain to the platform's default
 * X509TrustManager. That manager is looked up afresh on every check from a TrustManagerFactory
 * initialised with the default key store. HttpHelperTest clears javax.net.ssl.trustStore between
 * two requests and expects the second to fail. If no X509 manager exists or setup fails, the check
 * throws CertificateException.
 */
package com.qihoo.accountcenter.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager
{
  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType)
  {
  }
  
  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    // Server certificates are validated against the platform's trusted roots
    X509TrustManager platform = platformTrustManager();
    if (platform == null)
      throw new CertificateException("No default X509TrustManager available");
    platform.checkServerTrusted(chain, authType);
  }
  
  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    return null;
  }

  private static X509TrustManager platformTrustManager() throws CertificateException
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      // The first X509TrustManager listed is used; if there is none, the method returns null,
      // which checkServerTrusted turns into CertificateException.
      for (TrustManager manager : factory.getTrustManagers())
      {
        if (manager instanceof X509TrustManager)
          return (X509TrustManager) manager;
      }
    }
    catch (GeneralSecurityException e)
    {
      // Wrapping fits setup errors into the one checked exception that a trust check may throw.
      throw new CertificateException(e);
    }
    return null;
  }
}
