/*
 * X509 trust manager whose trust anchors come from a keystore bundled as a raw resource rather
 * than from the system store. The constructor loads that keystore, builds a TrustManagerFactory of
 * the platform default algorithm over it, and keeps the first X509TrustManager the factory yields.
 * All three interface methods then delegate to that instance, so construction must succeed before
 * any check can run.
 */
package com.cymevia.securecomm.api.net;

import android.content.Context;

import com.cymevia.securecomm.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiTrustManager implements X509TrustManager {

    X509TrustManager sunJSSEX509TrustManager;

    public ApiTrustManager(Context context) throws Exception {
        // create a "default" JSSE X509TrustManager.

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

        // The stream is closed in finally whether loading succeeds or not; a wrong password or
        // format makes load throw out of the constructor.
        InputStream in = context.getResources().openRawResource(R.raw.account_api);
        try {
            ks.load(in,
                    "qwer1234".toCharArray());
        } finally {
            in.close();
        }

        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        tmf.init(ks);

        TrustManager tms[] = tmf.getTrustManagers();

        /*
         * Iterate over the returned trustmanagers, look
         * for an instance of X509TrustManager. If found,
         * use that as our "default" trust manager.
         */
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                sunJSSEX509TrustManager = (X509TrustManager) tms[i];
                // Returning here skips the exception below, and any later matches are ignored.
                return;
            }
        }

        /*
         * No X509TrustManager found, so fail the constructor.
         */
        throw new Exception("Couldn't initialize");
    }



    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        sunJSSEX509TrustManager.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Throws CertificateException when the server chain does not lead to a certificate in the
        // bundled store.
        sunJSSEX509TrustManager.checkServerTrusted(x509Certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return sunJSSEX509TrustManager.getAcceptedIssuers();
    }
}
