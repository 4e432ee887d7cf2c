/*
 * Builds a TLS SSLContext that trusts only one certificate bundled as a raw resource; open-network
 * requests use it. Each call reads the certificate through the application context and puts it in
 * a fresh empty keystore. Trust managers come from that keystore, so a server whose chain does not
 * lead to this certificate fails the handshake. Any failure surfaces as one of the declared
 * exceptions.
 */
package com.zenlerio.jio.jiocore.support.network;

import android.content.Context;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ServerSslContextFactory {

    private static final FileLogger logger = FileLogger.getInstance();

    /**
     * This method will handle the logic for verifying whether we
     * should proceed with operations against our server based on the
     * current certificate that the server presents.
     */
    public static SSLContext createSslContext()
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // Needs the application context to be available; it is read again on every attempt that
        // uses this factory.
        Context context = JioSwitchApplication.getAppContext();
        
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        Certificate ca;

        // The stream is closed in finally even when parsing throws.
        InputStream caInput = context.getResources().openRawResource(R.raw.switchnwalk_com);
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore, and no entry can be set before it.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers built from this keystore accept only chains ending in its single entry,
        // not the system CAs.
        tmf.init(keyStore);

        TrustManager[] trustManagers = tmf.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered, and null uses the
        // default SecureRandom.
        sslContext.init(null, trustManagers, null);

        return sslContext;
    }

}
