/*
 * Stands in for the host application server: where the host keeps its files and how the server
 * is reached. Ports come from the host data's server config ("server.port", default the port
 * the start listens on; "server.ssl-port"), folders lie under the host's folder (system property
 * "host.home") and are made when asked for; "host.development" = true marks a development run.
 */
package com.brarorex.server.lang.service;

import biz.papercut.pcng.server.ServerKeyStore;
import com.brarorex.server.host.HostData;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig {

    private static final Logger logger = LoggerFactory.getLogger(ServerConfig.class);

    private final HostData data;

    public ServerConfig(HostData data) {
        this.data = data;
    }

    public boolean isRunningInDevelopmentEnvironment() {
        return Boolean.getBoolean("host.development");
    }

    public String getInstallHome() {
        return folder("");
    }

    public String getInternalStatePath() {
        return folder("server/data/internal");
    }

    public String getEventStorePath() {
        return folder("server/data/events");
    }

    public String getServerLogsDir() {
        return folder("server/logs");
    }

    private static String folder(String path) {
        File dir = new File(ServerKeyStore.hostHome(), path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logger.warn("Cannot create folder {}", dir);
        }
        return dir.getPath();
    }

    public int getServerPort() {
        return Integer.parseInt(data.serverConfig.getOrDefault("server.port",
                String.valueOf(Integer.getInteger("backend.port", 8080))));
    }

    public int getServerSslPort() {
        return Integer.parseInt(data.serverConfig.getOrDefault("server.ssl-port", "9192"));
    }

    public int getServerHighSecuritySslPort() {
        return Integer.parseInt(data.serverConfig.getOrDefault("server.ssl-port.high-security",
                String.valueOf(getServerSslPort())));
    }

    /** The server's key store (made when first asked for). */
    public String getServerSslKeystore() {
        try {
            ServerKeyStore.getCertificates();
        } catch (IOException | GeneralSecurityException e) {
            logger.error("No server key store: {}", e.getMessage());
        }
        return ServerKeyStore.keyStoreFile().getPath();
    }

    public String getServerSslKeystorePassword() {
        return ServerKeyStore.password();
    }

    /** The key has the key store's password (PKCS12). */
    public String getServerSslKeyPassword() {
        return ServerKeyStore.password();
    }

    public String getServerCertAlias() {
        return ServerKeyStore.ALIAS;
    }

    /** The high security port uses the same key. */
    public String getServerHighSecurityCertAlias() {
        return ServerKeyStore.ALIAS;
    }

    /** The server's certificate chain; empty when there is no key store. */
    public Certificate[] getCertificates() {
        try {
            return ServerKeyStore.getCertificates();
        } catch (IOException | GeneralSecurityException e) {
            logger.error("No server certificate: {}", e.getMessage());
            return new Certificate[0];
        }
    }

    public boolean usingSelfSignedCertificate() {
        Certificate[] chain = getCertificates();
        return chain.length == 1 && chain[0] instanceof X509Certificate cert
                && cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }
}
