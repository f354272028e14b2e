/*
 * Stands in for the printer: a Ricoh multifunction device with its embedded application platform,
 * as the ricoh module's installer reaches it over HTTPS (the "native" routes of port 443). It
 * listens on 127.0.0.1 at a port of its own (the host's HTTP client is pointed there by the
 * system property "printer.port-map", e.g. "443=20443"), with a self-signed certificate made at
 * start, checks the administrator account of each call, and keeps in memory what it is told:
 * installed applications, service program (SP mode) values, the server parameters of the
 * application and the home-screen icons. A reboot takes it off the network for a moment.
 * Run alone with: main [port] (system properties ricoh.standin.admin.user / .password).
 */
package com.brarorex.server.standin.ricoh;

import com.brarorex.device.web.ricoh.installer.RicohHeaderEncrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.MultipartReader;
import okio.Buffer;
import okio.Okio;

public final class RicohStandInPrinter {

    public static final String HOST = "127.0.0.1";
    public static final String RXSP_PRODUCT_ID = "1711276222";
    public static final String MF_PRODUCT_ID = "1711276062";
    private static final String DSDK = "/rws/sop/dsdk/";

    private static RicohStandInPrinter started;

    /** Installed applications by product id: {name, version}. */
    final Map<String, String[]> apps = new LinkedHashMap<>();
    /** SP mode values by "number/subnumber"; a program never written reads 0. */
    final Map<String, Integer> spModes = new LinkedHashMap<>();
    final Map<String, String> serverParams = new LinkedHashMap<>();
    final Set<String> homeScreenIcons = new LinkedHashSet<>();
    int reboots;

    private final String adminUser;
    private final String adminPassword;
    private final SSLContext ssl;
    private final int port;
    private final long bootMillis;
    private volatile HttpsServer server;

    private RicohStandInPrinter(int port, String adminUser, String adminPassword) throws Exception {
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        this.bootMillis = Long.getLong("ricoh.standin.boot-millis", 1000);
        // A new key pair and certificate are made each time the program starts (a reboot keeps the
        // same context), unlike a real device, which keeps its certificate across restarts.
        this.ssl = selfSignedContext();
        listen(port);
        this.port = server.getAddress().getPort();
    }

    /** Starts the printer once per program (port 0: a free one); later calls return the running one. */
    public static synchronized RicohStandInPrinter start(int port, String adminUser, String adminPassword) {
        if (started == null) {
            try {
                started = new RicohStandInPrinter(port, adminUser, adminPassword);
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in printer did not start on port " + port, e);
            }
        }
        return started;
    }

    /** Serves until the process is stopped, across its reboots. */
    public static void main(String[] args) throws InterruptedException {
        RicohStandInPrinter printer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                System.getProperty("ricoh.standin.admin.user", "admin"),
                System.getProperty("ricoh.standin.admin.password", "admin-pw"));
        System.out.println("Stand-in printer on https://" + HOST + ":" + printer.getPort() + "/");
        Thread.currentThread().join();
    }

    public int getPort() {
        return port;
    }

    public synchronized Map<String, String> installedApps() {
        Map<String, String> result = new LinkedHashMap<>();
        apps.forEach((id, app) -> result.put(id, app[1]));
        return result;
    }

    public synchronized Map<String, Integer> spModes() {
        return new LinkedHashMap<>(spModes);
    }

    public synchronized Map<String, String> serverParams() {
        return new LinkedHashMap<>(serverParams);
    }

    public synchronized Set<String> homeScreenIcons() {
        return new LinkedHashSet<>(homeScreenIcons);
    }

    public synchronized int reboots() {
        return reboots;
    }

    // ----- network -----

    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("ricoh-standin");
        Path store = dir.resolve("printer.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "printer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST, "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void listen(int listenPort) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, listenPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ricoh-standin-printer");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", this::handle);
        https.start();
        server = https;
    }

    /** Goes off the network (the listener closes before the answer to the request is sent) and boots again. */
    private void reboot() {
        HttpsServer running = server;
        new Thread(() -> running.stop(1), "ricoh-standin-shutdown").start();
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until && answers()) {
            Thread.onSpinWait();
        }
        Thread boot = new Thread(() -> {
            try {
                Thread.sleep(bootMillis);
                listen(port);
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in printer did not boot again", e);
            }
        }, "ricoh-standin-boot");
        boot.setDaemon(true);
        boot.start();
    }

    private boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ----- requests -----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/")) {
                send(exchange, 200, "text/html", "");
                return;
            }
            if (path.equals("/rws/sop/serverservice/homescreenicon")) {
                homeScreenIcon(exchange);
                return;
            }
            if (!isAdmin(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            boolean reboot = false;
            synchronized (this) {
                switch (method + " " + path) {
                    // The system answer is fixed: every start reports serial SIP000001 and the
                    // same model name and panel, unlike a real device, which reports its own
                    // serial number, model and display.
                    case "GET /rws/sop/atom/component/system" -> send(exchange, 200, "application/xml",
                            "<system><serialNo>SIP000001</serialNo><pnp>Stand-in MFP</pnp>"
                                    + "<displayKind>mlpanelg3</displayKind><displaySize>10.1</displaySize></system>");
                    case "POST " + DSDK + "GetInfoServlet" -> send(exchange, 200, "text/plain", "result=true");
                    case "POST " + DSDK + "type2/SasManager/ListAppsServlet" -> listApps(exchange);
                    case "POST " + DSDK + "InstallServlet" -> install(exchange);
                    case "POST " + DSDK + "UninstallServlet" -> {
                        String id = form(exchange).get("Pid");
                        boolean removed = apps.remove(id) != null;
                        send(exchange, removed ? 200 : 404, "text/plain", "result=" + removed);
                    }
                    case "POST " + DSDK + "EndServlet" -> {
                        reboot = "true".equals(form(exchange).get("restart"));
                        reboots += reboot ? 1 : 0;
                        if (reboot) {
                            reboot();
                        }
                        send(exchange, 200, "text/plain", "result=true");
                    }
                    case "POST /rws/sop/" + RXSP_PRODUCT_ID + "/rxspservlet" -> spMode(exchange);
                    case "GET /rws/sop/" + MF_PRODUCT_ID + "/remoteConfig" -> send(exchange,
                            apps.containsKey(MF_PRODUCT_ID) ? 200 : 404, "application/json", "{}");
                    case "POST /rws/sop/" + MF_PRODUCT_ID + "/remoteConfig" -> {
                        if (apps.containsKey(MF_PRODUCT_ID)) {
                            serverParams.putAll(form(exchange));
                            send(exchange, 200, "application/json", "{}");
                        } else {
                            send(exchange, 404, "text/plain", "Not found");
                        }
                    }
                    default -> send(exchange, 404, "text/plain", "Not found");
                }
            }
        }
    }

    private boolean isAdmin(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        return credentials.equals(adminUser + ":" + adminPassword);
    }

    private void homeScreenIcon(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("X-SOP-Authorization");
        int colon = auth == null ? -1 : auth.indexOf(':');
        boolean admin = colon > 0 && auth.substring(0, colon).equals(adminUser)
                && RicohHeaderEncrypt.decryptData(auth.substring(colon + 1)).equals(adminPassword);
        if (!admin) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        synchronized (this) {
            homeScreenIcons.add(form(exchange).get("add-icon-package"));
        }
        send(exchange, 200, "application/json", "{}");
    }

    private void listApps(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<applications>");
        apps.forEach((id, app) -> xml.append("<application><productid>").append(id).append("</productid><name>")
                .append(app[0]).append("</name><version>").append(app[1]).append("</version></application>"));
        send(exchange, 200, "application/xml", xml.append("</applications>").toString());
    }

    /** An application package holds app.properties (productId, name, version). */
    private void install(HttpExchange exchange) throws IOException {
        byte[] zip = multipart(exchange).get("File");
        Properties app = new Properties();
        if (zip != null) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (entry.getName().equals("app.properties")) {
                        app.load(in);
                    }
                }
            }
        }
        String id = app.getProperty("productId");
        if (id == null) {
            send(exchange, 200, "text/plain", "result=false");
            return;
        }
        apps.put(id, new String[] {app.getProperty("name", id), app.getProperty("version", "1.0.0")});
        send(exchange, 200, "text/plain", "result=true");
    }

    private void spMode(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = multipart(exchange);
        if (!apps.containsKey(RXSP_PRODUCT_ID) || text(parts, "acl").isBlank()) {
            send(exchange, apps.containsKey(RXSP_PRODUCT_ID) ? 403 : 404, "text/plain", "Refused");
            return;
        }
        int count = Integer.parseInt(text(parts, "sp-count"));
        boolean write = "write".equals(text(parts, "sp-command"));
        MultipartBody.Builder answer = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 1; i <= count; i++) {
            String key = text(parts, "sp" + i) + "/" + text(parts, "spsub" + i);
            if (write) {
                spModes.put(key, (int) Base64.getDecoder().decode(text(parts, "data" + i))[0]);
            }
            answer.addFormDataPart("sp" + i, text(parts, "sp" + i))
                    .addFormDataPart("spsub" + i, text(parts, "spsub" + i))
                    .addFormDataPart("data" + i, Base64.getEncoder()
                            .encodeToString(new byte[] {spModes.getOrDefault(key, 0).byteValue()}));
        }
        MultipartBody body = answer.build();
        Buffer bytes = new Buffer();
        body.writeTo(bytes);
        send(exchange, 200, body.contentType().toString(), bytes.readUtf8());
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        MediaType type = MediaType.parse(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) {
            return parts;
        }
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())),
                boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                try (MultipartReader.Part current = part) {
                    String disposition = String.valueOf(current.headers().get("Content-Disposition"));
                    int at = disposition.indexOf("name=\"");
                    if (at >= 0) {
                        String name = disposition.substring(at + 6, disposition.indexOf('"', at + 6));
                        parts.put(name, current.body().readByteArray());
                    }
                }
            }
        }
        return parts;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
