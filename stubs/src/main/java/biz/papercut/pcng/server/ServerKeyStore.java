/*
 * Stands in for the host application server: the key store holding the server's SSL key and
 * certificate (PKCS12, under the host's folder). The host makes a self-signed certificate for
 * 127.0.0.1 with the JDK's keytool the first time the key store is needed.
 */
package biz.papercut.pcng.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerKeyStore {

    private static final Logger logger = LoggerFactory.getLogger(ServerKeyStore.class);

    /** The alias of the server's key. */
    public static final String ALIAS = "server";

    private ServerKeyStore() {
    }

    /** The host's folder: system property "host.home", default "back-end-host" in the temp folder. */
    public static File hostHome() {
        return new File(System.getProperty("host.home", new File(System.getProperty("java.io.tmpdir"), "back-end-host").getPath()));
    }

    public static File keyStoreFile() {
        return new File(hostHome(), "server/data/default-ssl-keystore.p12");
    }

    /** System property "host.keystore.password", default "changeit". */
    public static String password() {
        return System.getProperty("host.keystore.password", "changeit");
    }

    /** The certificate chain of the server's key. */
    public static synchronized Certificate[] getCertificates() throws IOException, GeneralSecurityException {
        File file = keyStoreFile();
        if (!file.isFile()) {
            create(file);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password().toCharArray());
        }
        Certificate[] chain = store.getCertificateChain(ALIAS);
        if (chain == null) {
            throw new GeneralSecurityException("No key " + ALIAS + " in " + file);
        }
        return chain;
    }

    private static void create(File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password(), "-keypass", password())
                .redirectErrorStream(true).start();
        try {
            String output = new String(process.getInputStream().readAllBytes());
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0 || !file.isFile()) {
                throw new IOException("keytool could not make the server key store: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while making the server key store", e);
        }
        logger.info("Made the server key store {}", file);
    }
}
