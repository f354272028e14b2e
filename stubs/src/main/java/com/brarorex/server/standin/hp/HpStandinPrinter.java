/*
 * Stands in for an HP printer (OXPd): the printer's side of the SDK proxies, kept in memory, and
 * the two things the program reaches over HTTP on 127.0.0.1 (the discovery tree and the status
 * ping). A professional-line printer (OXPdPro) also serves its discovery tree over HTTPS on port
 * 443 of its loopback address. Not the maker's code.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.LocalEndpoints;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeature;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeatures;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredInterface;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredInterfaces;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import jakarta.xml.bind.JAXB;
import jakarta.xml.ws.WebServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One stand-in printer listening on 127.0.0.1 at its port. Its services keep what the program
 * tells them (agents, buttons, messages, certificates, card readers, ...); tests and tries read
 * that state and act as the printer's user (connect a card reader, swipe a card).
 */
public final class HpStandinPrinter {

    public static final String HOST = "127.0.0.1";
    private static final Logger logger = LoggerFactory.getLogger(HpStandinPrinter.class);
    private static final String DISCOVERY_TREE_PATH = "/DevMgmt/DiscoveryTree.xml";
    /** A try swipes a card at the printer: POST the card number here (202: read, 409: no reader reading). */
    private static final String CARD_PATH = "/standin/card";
    private static final Map<Integer, HpStandinPrinter> PRINTERS = new ConcurrentHashMap<>();
    /** The port on which a professional-line printer serves its discovery tree over HTTPS. */
    public static final int PRO_HTTPS_PORT = 443;
    private static final Map<String, SSLContext> TLS = new ConcurrentHashMap<>();

    private final String host;
    private final int port;
    private final boolean scanner;
    private final boolean pro;
    private final HttpServer httpsServer;
    private final String adminPassword;
    private final HttpServer server;
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    final HpStandinUi ui = new HpStandinUi(this);
    final HpStandinAuthentication authentication = new HpStandinAuthentication(this);
    final HpStandinAuthorization authorization = new HpStandinAuthorization(this);
    final HpStandinAgents agents = new HpStandinAgents();
    final HpStandinAccessories accessories = new HpStandinAccessories(this);
    final HpStandinScanner scan = new HpStandinScanner(this);
    final HpStandinCertificates certificates = new HpStandinCertificates();
    final HpStandinCallbacks callbacks;
    final HpStandinPanel panel = new HpStandinPanel();

    private HpStandinPrinter(final String host, final int port, final boolean scanner, final String adminPassword,
            final boolean pro) throws IOException {
        this.host = host;
        this.scanner = scanner;
        this.pro = pro;
        this.adminPassword = adminPassword;
        this.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        this.port = server.getAddress().getPort();
        this.callbacks = new HpStandinCallbacks(this.port);
        final HttpHandler discoveryTree = exchange -> {
            try {
                final byte[] body = discoveryTreeXml();
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (RuntimeException e) {
                logger.error("Stand-in printer cannot answer {}", DISCOVERY_TREE_PATH, e);
                exchange.sendResponseHeaders(500, -1);
            }
        };
        server.createContext(DISCOVERY_TREE_PATH, discoveryTree);
        server.createContext(CARD_PATH, exchange -> {
            final String card = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
            final boolean read = !card.isEmpty() && accessories.swipeCard(card) != null;
            exchange.sendResponseHeaders(read ? 202 : 409, -1);
            exchange.close();
        });
        if (pro) {
            bind("OXPdPro:Authentication", (com.hp.www.oxpdpro.helpers.IAuthenticationProxy) () -> new Binding[] {Binding.PLAIN});
            bind("OXPdPro:Accessories", pro(accessories, com.hp.www.oxpdpro.helpers.IAccessoriesProxy.class));
            bind("OXPdPro:CertificateManagement", pro(certificates, com.hp.www.oxpdpro.helpers.ICertificateManagementProxy.class));
        } else {
            bind("OXPd:UIConfiguration", ui);
            bind("OXPd:Authentication", authentication);
            bind("OXPd:Authorization", authorization);
            bind("OXPd:Quota", agents.quota);
            bind("OXPd:Statistics", agents.statistics);
            bind("OXPd:Accessories", accessories);
            bind("OXPd:CertificateManagement", certificates);
            bind("OXPd:DeviceInfo", certificates.deviceInfo);
        }
        if (scanner) {
            bind("OXPd:Scan", scan);
        }
        final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            final Thread thread = new Thread(r, "hp-standin-http-" + this.port);
            thread.setDaemon(true);
            thread.setContextClassLoader(HpStandinPrinter.class.getClassLoader());
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        try {
            httpsServer = pro ? startHttps(host, discoveryTree, executor) : null;
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** The HTTPS side of a professional-line printer: its discovery tree on port 443. */
    private static HttpServer startHttps(final String host, final HttpHandler discoveryTree, final Executor executor)
            throws IOException {
        final HttpsServer https = HttpsServer.create(new InetSocketAddress(host, PRO_HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(host)));
        https.createContext(DISCOVERY_TREE_PATH, discoveryTree);
        https.setExecutor(executor);
        https.start();
        return https;
    }

    /** A TLS context with a self-signed key for the address, made once by the JDK's keytool. */
    private static synchronized SSLContext tls(final String host) throws IOException {
        if (TLS.containsKey(host)) {
            return TLS.get(host);
        }
        try {
            final Path dir = Files.createTempDirectory("hp-standin-tls");
            final Path store = dir.resolve("printer.p12");
            final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "printer", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + host,
                    "-ext", "SAN=ip:" + host, "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
            final String output = new String(keytool.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            Files.delete(store);
            Files.delete(dir);
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "standin".toCharArray());
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            TLS.put(host, tls);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("No TLS key for the stand-in printer at " + host, e);
        }
    }

    /**
     * Starts a printer on 127.0.0.1 at the port (0: any free port), with or without a scanner. An
     * administrator password of null lets any password in.
     */
    public static HpStandinPrinter start(final int port, final boolean scanner, final String adminPassword) {
        return start(HOST, port, scanner, adminPassword, false);
    }

    /**
     * Starts a printer at the loopback address and port; a professional-line printer (pro) has no
     * scanner and also listens on HTTPS port 443 of the address.
     */
    public static synchronized HpStandinPrinter start(final String host, final int port, final boolean scanner,
            final String adminPassword, final boolean pro) {
        try {
            final HpStandinPrinter printer = new HpStandinPrinter(host, port, scanner && !pro, adminPassword, pro);
            PRINTERS.put(printer.port, printer);
            return printer;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the stand-in printer on port " + port, e);
        }
    }

    /** The printer listening at the port, if one was started. */
    public static HpStandinPrinter at(final int port) {
        return PRINTERS.get(port);
    }

    /** Switches the printer off: it no longer answers, over HTTP or to proxies. */
    public void stop() {
        services.keySet().forEach(LocalEndpoints::unbind);
        server.stop(0);
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        callbacks.shutdown();
        PRINTERS.remove(port);
    }

    public int getPort() {
        return port;
    }

    public boolean hasScanner() {
        return scanner;
    }

    /** Whether this is a professional-line printer (OXPdPro services, discovery tree also over HTTPS on port 443). */
    public boolean isPro() {
        return pro;
    }

    public HpStandinUi getUi() {
        return ui;
    }

    public HpStandinAuthentication getAuthentication() {
        return authentication;
    }

    public HpStandinAuthorization getAuthorization() {
        return authorization;
    }

    public HpStandinAgents getAgents() {
        return agents;
    }

    public HpStandinAccessories getAccessories() {
        return accessories;
    }

    public HpStandinScanner getScanner() {
        return scan;
    }

    public HpStandinCertificates getCertificates() {
        return certificates;
    }

    /** The page the panel's browser shows, or null. */
    public String getPanelPage() {
        return panel.page();
    }

    String uriOf(final String resourceType) {
        return "http://" + host + ":" + port + "/" + resourceType.replace(':', '/');
    }

    void bind(final String resourceType, final Object service) {
        final String uri = uriOf(resourceType);
        services.put(uri, service);
        LocalEndpoints.bind(uri, (host, password) -> open(service, password));
    }

    /** The service itself, or for a wrong administrator password one that refuses every call. */
    private Object open(final Object service, final String password) {
        if (adminPassword == null || adminPassword.equals(password)) {
            return service;
        }
        return Proxy.newProxyInstance(getClass().getClassLoader(), service.getClass().getInterfaces(), (proxy, method, args) -> {
            final String reason = "Unauthorized: the administrator password was not accepted";
            for (Class<?> type : method.getExceptionTypes()) {
                if (Exception.class.isAssignableFrom(type) && type.getSimpleName().equals("OXPdFaultException")) {
                    throw (Exception) type.getConstructor(String.class, String.class, String.class)
                            .newInstance("Sender", "NotAuthorized", reason);
                }
            }
            throw new WebServiceException(reason);
        });
    }

    /**
     * The service as the professional line's proxy type (the same operations): its faults become
     * that SDK's fault.
     */
    private static Object pro(final Object service, final Class<?> proxyType) {
        return Proxy.newProxyInstance(HpStandinPrinter.class.getClassLoader(), new Class<?>[] {proxyType}, (proxy, method, args) -> {
            try {
                return service.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(service, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof OXPdFaultException fault) {
                    throw new com.hp.www.oxpdpro.helpers.OXPdFaultException(fault.getFaultCode(), fault.getFaultSubCode(),
                            fault.getFaultReason());
                }
                throw e.getCause();
            }
        });
    }

    private byte[] discoveryTreeXml() {
        final DiscoveredFeatures features = new DiscoveredFeatures();
        final DiscoveredInterfaces interfaces = new DiscoveredInterfaces();
        final List<String> uris = new ArrayList<>(services.keySet());
        uris.sort(null);
        for (String uri : uris) {
            final String resourceType = uri.substring(uri.indexOf('/', "http://".length()) + 1).replace('/', ':');
            features.getDiscoveredFeature().add(new DiscoveredFeature(resourceType, "1.0"));
            interfaces.getDiscoveredInterface().add(new DiscoveredInterface(resourceType, "1.0", uri, null));
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        JAXB.marshal(new OXPdDiscoveryTree(features, interfaces), out);
        return out.toByteArray();
    }

    static OXPdFaultException fault(final String subCode, final String reason) {
        return new OXPdFaultException("Sender", subCode, reason);
    }

    static OXPdFaultException invalidParameter(final String reason) {
        return fault("InvalidParameter", reason);
    }

    @Override
    public String toString() {
        return "HpStandinPrinter{" + host + ":" + port + (pro ? ", pro" : "") + (scanner ? ", scanner" : "") + ", services="
                + Arrays.toString(services.keySet().toArray()) + "}";
    }
}
