package com.zenlerio.jio.jiocore;

import android.content.Context;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
  /**
   * Static and set only by getTlsSocketFactory; every createSocket throws NullPointerException
   * until that has run, and each later call replaces it for all instances.
   */
  private static SSLSocketFactory delegate;

  /**
   * Restrict the given socket to TLSv1.1 and TLSv1.2 if it is an SSLSocket
   */
  private Socket enableTls(Socket socket)
  {
    // Plain sockets and null are returned unchanged.
    if ((socket != null) && (socket instanceof SSLSocket)) {
      ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
    }
    return socket;
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#createSocket()
   */
  @Override
  public Socket createSocket() throws IOException
  {
    Socket s = delegate.createSocket();
    return enableTls(s);
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
   */
  @Override
  public String[] getDefaultCipherSuites()
  {
    return delegate.getDefaultCipherSuites();
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
   */
  @Override
  public String[] getSupportedCipherSuites()
  {
    return delegate.getSupportedCipherSuites();
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
   */
  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    Socket result = delegate.createSocket(s, host, port, autoClose);
    return enableTls(result);
  }

  /**
   * Build a TLS SSLContext that trusts the bundled certificate, and use its socket factory
   * as the delegate of this factory
   */
  public static SSLContext getTlsSocketFactory() throws IOException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, CertificateException
  {
    Context ctx = JioSwitchApplication.getAppContext();

    // Load the CA from the raw resource
    CertificateFactory cf = CertificateFactory.getInstance("X.509");

    // The stream is closed in the finally block even if certificate parsing throws.
    InputStream caInput = ctx.getResources().openRawResource(R.raw.switchnwalk_com);
    Certificate ca;
    try {
      ca = cf.generateCertificate(caInput);
    } finally {
      caInput.close();
    }

    // Create a KeyStore containing our trusted CAs
    String keyStoreType = KeyStore.getDefaultType();
    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
    // Loading with null creates an empty key store; setCertificateEntry throws KeyStoreException
    // on a store that was never loaded.
    keyStore.load(null, null);
    // The store holds only this certificate, so only chains ending at it are trusted, not the
    // platform's usual CAs.
    keyStore.setCertificateEntry("ca", ca);

    // Create a TrustManager that trusts the CAs
    // in our KeyStore
    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
    tmf.init(keyStore);
    TrustManager[] trustManagers = tmf.getTrustManagers();

    // Create an SSLContext that uses our TrustManager
    SSLContext context = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered; null SecureRandom selects the
    // default source.
    context.init(null, trustManagers, null);
    // Side effect: this call also arms the static delegate used by every TlsSocketFactory
    // instance.
    delegate = context.getSocketFactory();
    return context;
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
   */
  @Override
  public Socket createSocket(String host, int port) throws IOException
  {
    Socket s = delegate.createSocket(host, port);
    return enableTls(s);
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
   */
  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
    throws IOException
  {
    Socket s = delegate.createSocket(host, port, localHost, localPort);
    return enableTls(s);
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
   */
  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    Socket s = delegate.createSocket(host, port);
    return enableTls(s);
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
   */
  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
    int localPort) throws IOException
  {
    Socket s = delegate.createSocket(address, port, localAddress, localPort);
    return enableTls(s);
  }
}
