/*
 * Stands in for the web side of Konica Minolta printers at one address: the device description
 * (https on port 443, http on port 80) and the WebDAV folder the i-Option browser pages are
 * uploaded to (PUT on port 80 or 443). It keeps the files it is given. Not the maker's code.
 */
package com.brarorex.server.standin.konica;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KonicaPrinterWeb {

    private static final Logger logger = LoggerFactory.getLogger(KonicaPrinterWeb.class);
    private static final String DESCRIPTION_PATH = "/OpenAPI/DeviceDescription/";
    private static final String DAV_PATH = "/DAV/";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static File keyStore;

    private final String productName;
    private final long bootTime = System.currentTimeMillis();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    KonicaPrinterWeb(String host, String productName) {
        this.productName = productName;
        try {
            http = HttpServer.create(new InetSocketAddress(host, 80), 0);
            http.createContext("/", this::handle);
            http.start();
            https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", this::handle);
            https.start();
        } catch (Exception e) {
            // Ports 80 and 443 need the right to bind them; without it the printer has no web side.
            logger.warn("Stand-in printer at {} has no web side: {}", host, e.toString());
        }
    }

    /** The files uploaded to the printer's WebDAV folder, by path (e.g. /DAV/Browser/Application/x/boot.html). */
    public Map<String, byte[]> getFiles() {
        return files;
    }

    void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            if ("GET".equals(exchange.getRequestMethod()) && DESCRIPTION_PATH.equals(path)) {
                byte[] body = description().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith(DAV_PATH)) {
                try (InputStream in = exchange.getRequestBody()) {
                    boolean replaced = files.put(path, in.readAllBytes()) != null;
                    exchange.sendResponseHeaders(replaced ? 204 : 201, -1);
                }
            } else {
                // Only GET of the description and PUT under /DAV/ are answered. Every other
                // request gets 404, including the WebDAV methods PROPFIND, MKCOL, DELETE and MOVE
                // and a GET of an uploaded file, all of which a WebDAV server is meant to answer.
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    /** The description of a printer with OpenAPI functions up to version 3.4, i-Option among them. */
    private String description() {
        // The function list and version 3.4 are fixed, and only the product name comes from the
        // caller. A real printer describes the functions and versions it has.
        StringBuilder functions = new StringBuilder();
        String[][] list = {{"3", "PullPrint"}, {"5", "Authentication"}, {"6", "Setup"},
                {"7", "BrowserAuthentication"}, {"8", "BrowserScan"}, {"9", "BrowserPullPrint"}};
        for (String[] function : list) {
            functions.append("<FunctionInfo><Type>").append(function[0]).append("</Type><FunctionName>")
                    .append(function[1]).append("</FunctionName><FunctionVersion><Major>3</Major><Minor>4</Minor>")
                    .append("</FunctionVersion></FunctionInfo>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceDescription><Configuration>"
                + "<DeviceConfiguration><ProductName>" + productName + "</ProductName></DeviceConfiguration>"
                + "<OpenApiConfiguration><Type>On</Type><Ssl>true</Ssl></OpenApiConfiguration>"
                + "<Timestamp>" + bootTime + "</Timestamp></Configuration>"
                + "<External><FunctionInfoList>" + functions + "</FunctionInfoList></External></DeviceDescription>";
    }

    /** A TLS context with a self-signed key made once by the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (keyStore == null) {
            File dir = Files.createTempDirectory("konica-standin").toFile();
            File file = new File(dir, "printer.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "printer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in printer", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            keyStore = file;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
