/*
 * Stands in for the host application server: switches off certificate and host name checks on
 * the connections the host opens to printers (printers carry self-signed certificates).
 */
package com.brarorex.server.lang.helper;

import biz.papercut.pcng.util.TrustAllSSLSocketFactory;

import jakarta.xml.ws.BindingProvider;

import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;

public final class WsClientSslConfig {

    private static final HostnameVerifier ANY_HOST = (hostname, session) -> true;

    private WsClientSslConfig() {
    }

    public static void configureNoTrustAndHostnameChecks(URLConnection connection)
            throws KeyManagementException, NoSuchAlgorithmException {
        if (connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(TrustAllSSLSocketFactory.getDefault());
            https.setHostnameVerifier(ANY_HOST);
        }
    }

    /** For a port of either web service runtime on the class path (JAX-WS RI or CXF). */
    public static void configureNoTrustAndHostnameChecks(BindingProvider port)
            throws KeyManagementException, NoSuchAlgorithmException {
        port.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory",
                TrustAllSSLSocketFactory.getDefault());
        port.getRequestContext().put("com.sun.xml.ws.transport.https.client.hostname.verifier", ANY_HOST);
        Client client;
        try {
            client = ClientProxy.getClient(port);
        } catch (RuntimeException notCxf) {
            return;
        }
        if (client.getConduit() instanceof HTTPConduit conduit) {
            TLSClientParameters tls = new TLSClientParameters();
            tls.setDisableCNCheck(true);
            tls.setTrustManagers(new TrustManager[] {TrustAllSSLSocketFactory.getTrustAllTrustManager()});
            conduit.setTlsClientParameters(tls);
        }
    }
}
