/*
 * Stands in for an HP printer (OXPd): the printer's side of the SDK proxies, kept in memory, and
 * the two things the program reaches over HTTP on 127.0.0.1 (the discovery tree and the status
 * ping). Not the maker's code.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.LocalEndpoints;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeature;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeatures;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredInterface;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredInterfaces;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.sun.net.httpserver.HttpServer;
import jakarta.xml.bind.JAXB;
import jakarta.xml.ws.WebServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    private final int port;
    private final boolean scanner;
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

    private HpStandinPrinter(final int port, final boolean scanner, final String adminPassword) throws IOException {
        this.scanner = scanner;
        this.adminPassword = adminPassword;
        this.server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        this.port = server.getAddress().getPort();
        this.callbacks = new HpStandinCallbacks(this.port);
        server.createContext(DISCOVERY_TREE_PATH, exchange -> {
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
        });
        server.createContext(CARD_PATH, exchange -> {
            final String card = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
            final boolean read = !card.isEmpty() && accessories.swipeCard(card) != null;
            exchange.sendResponseHeaders(read ? 202 : 409, -1);
            exchange.close();
        });
        bind("OXPd:UIConfiguration", ui);
        bind("OXPd:Authentication", authentication);
        bind("OXPd:Authorization", authorization);
        bind("OXPd:Quota", agents.quota);
        bind("OXPd:Statistics", agents.statistics);
        bind("OXPd:Accessories", accessories);
        bind("OXPd:CertificateManagement", certificates);
        bind("OXPd:DeviceInfo", certificates.deviceInfo);
        if (scanner) {
            bind("OXPd:Scan", scan);
        }
        server.setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            final Thread thread = new Thread(r, "hp-standin-http-" + this.port);
            thread.setDaemon(true);
            thread.setContextClassLoader(HpStandinPrinter.class.getClassLoader());
            return thread;
        }));
        server.start();
    }

    /**
     * Starts a printer on 127.0.0.1 at the port (0: any free port), with or without a scanner. An
     * administrator password of null lets any password in.
     */
    public static synchronized HpStandinPrinter start(final int port, final boolean scanner, final String adminPassword) {
        try {
            final HpStandinPrinter printer = new HpStandinPrinter(port, scanner, adminPassword);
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
        callbacks.shutdown();
        PRINTERS.remove(port);
    }

    public int getPort() {
        return port;
    }

    public boolean hasScanner() {
        return scanner;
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
        return "http://" + HOST + ":" + port + "/" + resourceType.replace(':', '/');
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
        return "HpStandinPrinter{" + HOST + ":" + port + (scanner ? ", scanner" : "") + ", services="
                + Arrays.toString(services.keySet().toArray()) + "}";
    }
}
