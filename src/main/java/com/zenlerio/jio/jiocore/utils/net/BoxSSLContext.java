/*
 * Builds a TLS SSLContext whose trust store holds only the single X.509 certificate read from a
 * raw app resource. The certificate is parsed from the resource and put into an empty in-memory
 * key store under the alias "ca". That store seeds a TrustManagerFactory of the platform's default
 * algorithm, and its trust managers initialise the context. NetworkRequest.openConnection calls
 * getSSLContext for each HTTPS connection, so the resource is read and parsed again every time.
 */
package com.zenlerio.jio.jiocore.utils.net;

import android.content.Context;
import android.content.res.Resources;

import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class BoxSSLContext {
    private static final String TAG = "BoxSSLContext";
    private static final Logging LOG = Logging.getInstance();

    public BoxSSLContext(Context context) {
    }

    public static SSLContext getSSLContext()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, Resources.NotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
        Context context = JioSwitchApplication.getAppContext();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca;
        InputStream caFile = context.getResources().openRawResource(
                R.raw.box_switchnwalk_com);
        // The finally block closes the resource stream even when the certificate bytes fail to
        // parse.
        try {
            ca = cf.generateCertificate(caFile);
        } finally {
            caFile.close();
        }
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore serverRootCert = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream and null password creates an empty store, and a KeyStore must
        // be loaded before setCertificateEntry will accept an entry.
        serverRootCert.load(null, null);
        serverRootCert.setCertificateEntry("ca", ca);
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(serverRootCert);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        LOG.i(TAG, "ssl context: " + sslContext);
        return sslContext;
    }
}
