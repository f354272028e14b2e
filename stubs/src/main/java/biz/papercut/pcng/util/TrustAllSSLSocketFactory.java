/*
 * Stands in for the host application server: an SSL socket factory that trusts every server
 * certificate, for talking to printers whose certificates are self-signed.
 */
package biz.papercut.pcng.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrustAllSSLSocketFactory {

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private static volatile SSLSocketFactory factory;

    private TrustAllSSLSocketFactory() {
    }

    public static X509TrustManager getTrustAllTrustManager() {
        return TRUST_ALL;
    }

    public static SSLSocketFactory getDefault() {
        if (factory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {TRUST_ALL}, new SecureRandom());
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("No TLS available", e);
            }
        }
        return factory;
    }
}
