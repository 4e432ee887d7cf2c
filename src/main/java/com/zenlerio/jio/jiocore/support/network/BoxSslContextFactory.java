/*
 * Builds a TLS SSLContext that trusts only two certificates bundled as raw resources; box-network
 * requests use it. createSslContext loads both through loadCertificate, puts them in a fresh empty
 * keystore, and builds trust managers from it. A server's chain must lead to one of the two
 * certificates, or the handshake fails. Each call makes a new context and reads both files again.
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

public class BoxSslContextFactory {

    private static final FileLogger logger = FileLogger.getInstance();

    /**
     * This method will handle the logic for verifying whether we
     * should proceed with operations against our server based on the
     * current certificate that the server presents.
     */
    public static SSLContext createSslContext()
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        Certificate ca1 = loadCertificate(R.raw.box_switchnwalk_com_1);
        Certificate ca2 = loadCertificate(R.raw.box_switchnwalk_com);

        // load(null, null) creates an empty in-memory keystore; entries can only be set after it.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        // The aliases must differ, since reusing one would replace the first certificate.
        keyStore.setCertificateEntry("ca1", ca1);
        keyStore.setCertificateEntry("ca2", ca2);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        TrustManager[] trustManagers = tmf.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No client key managers are given, so no client certificate is offered, and null uses the
        // default SecureRandom.
        sslContext.init(null, trustManagers, null);
        

        return sslContext;

    }

    /**
     * Needs the application context to be available, and the stream is closed even when parsing
     * throws.
     */
    private static Certificate loadCertificate(final int resourceId)
            throws IOException, CertificateException {
        Context context = JioSwitchApplication.getAppContext();

        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        InputStream caInput = context.getResources()
                .openRawResource(resourceId);
        try {
            return cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }
    }

}
