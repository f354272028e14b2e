/*
 * Stands in for the printer: a Fujifilm multifunction device as the fujifilm module sees it. It
 * answers the device's management web services (status and configuration, XCP plugins, custom
 * services, exclusive context, service state, job log and job list) over HTTPS at a loopback address
 * (the host data's Fujifilm device address, else system property "fujifilm.standin.address", default
 * 127.0.0.3) on the port the module always calls (443; another with "fujifilm.standin.port"),
 * checks the device administrator account that comes with each call (system properties
 * "fujifilm.standin.admin.user" and "fujifilm.standin.admin.password", default admin / admin), and
 * keeps in memory what it is told. Jobs done at the printer are added with addCopyJob, or from outside
 * with a form POST to /standin/copy-job (user, size, color, sheets, copies; or type Scan / FAX / Copy
 * with account, see addJob); GET /standin/state shows
 * the custom services, plugins, authentication mode, originals in the document feeder and scan jobs it holds.
 * Originals are loaded with a form POST to /standin/originals (sheets, 0 empties the feeder); the
 * printer's browser hands it a job flow sheet at /ssm/Management/JobTemplate (FujiFilmStandInJobTemplate).
 *
 * Run on its own: FujiFilmStandInPrinter [install home], which also writes the packages the module
 * installs (FujiFilmInstallArtifacts) under the install home given.
 */
package com.brarorex.server.standin.fujifilm;

import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse;
import com.fujifilm.fb._2021._03.ssm.management.job.AccountingInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.DeviceJobInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.JobInfo;
import com.fujifilm.fb._2021._03.ssm.management.job.ObjectFactory;
import com.fujifilm.fb._2021._03.ssm.management.job.PrintMediumDetailInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.PrintMediumInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.ScanImageDetailInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.ScanImageInformation;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginInformation;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.handler.Handler;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FujiFilmStandInPrinter {

    private static FujiFilmStandInPrinter started;

    // What the printer says about itself, by object name of the status and configuration service.
    final Map<String, Map<String, String>> objects = new LinkedHashMap<>();
    // Printer web applications in the slots 1..10 (slot number to application name).
    final Map<String, String> webServiceSlots = new LinkedHashMap<>();
    // Custom service folders (name to state) and the files stored in them.
    final Map<String, String> folders = new LinkedHashMap<>();
    final Map<String, byte[]> folderFiles = new LinkedHashMap<>();
    final Map<String, ListCsvResponse.Service> services = new LinkedHashMap<>();
    int nextServiceIndex = 1;
    final Map<String, PluginInformation> plugins = new LinkedHashMap<>();
    String exclusiveContext;
    long exclusiveContextExpiry;
    int nextExclusiveContext = 1;
    int reboots;
    // Jobs still in memory, and the job logs written before (oldest first).
    final List<JobInfo> jobs = new ArrayList<>();
    final List<List<JobInfo>> jobLogs = new ArrayList<>();
    int nextJobNumber = 1;
    // Sheets of originals in the document feeder, and what became of each scan job.
    int originalsInFeeder;
    final List<String> scanJobs = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final String adminUser;
    private final String adminPassword;
    private HttpsServer server;

    FujiFilmStandInPrinter(String adminUser, String adminPassword) {
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        objects.put("root", new LinkedHashMap<>(Map.of("Name", "Stand-in printer", "Vendor", "FUJIFILM",
                "SSMIVersion", "1.21.0", "SJFIVersion", "3.5.0")));
        objects.put("productInformation", new LinkedHashMap<>(Map.of("SerialNumber", "SIP000001",
                "ProductCode", "SIP", "GenerationNumber", "11")));
        objects.put("AccountConfiguration", new LinkedHashMap<>(Map.of("AuthenticationMode", "Off",
                "AccountingMode", "Off")));
        objects.put("scannerCapability", new LinkedHashMap<>(Map.of("ColorMode", "color", "AutoColorSelection", "true",
                "Duplex", "true", "FileFormat", "PDF 1.7; TIFF 6.0; JFIF 1.02", "MaxPaperSize", "A3",
                "Resolution", "600 dpi")));
        objects.put("scannerStatus", new LinkedHashMap<>());
        loadOriginals(2);
        // a web application the printer came with, in slot 1
        webServiceSlots.put("1", "Timesheets");
        // the test copy made when the printer was set up (no user): its job history is never empty
        addCopyJob("", "A4", false, 1, 1);
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            FujiFilmInstallArtifacts.writeTo(java.nio.file.Path.of(args[0]));
        }
        start(System.getProperty("fujifilm.standin.address", "127.0.0.3"));
        Thread.currentThread().join();
    }

    /**
     * Starts the printer when the host data has a Fujifilm device at this machine, and writes the
     * packages the module installs under the host's install home; closing stops the printer.
     */
    public static AutoCloseable startAll(com.brarorex.server.host.HostData data) throws java.io.IOException {
        java.util.Optional<String> address = data.devices.stream()
                .filter(d -> d.type.matches("EXT_FUJIFILM_V7|EXT_FUJIFILM_SFP|EXT_KATUN"))
                .map(d -> data.deviceConfig(d, "system.hostname")).filter(a -> a.startsWith("127.")).findFirst();
        if (address.isEmpty()) {
            return () -> { };
        }
        FujiFilmInstallArtifacts.writeTo(java.nio.file.Path.of(new com.brarorex.server.lang.service.ServerConfig(data).getInstallHome()));
        FujiFilmStandInPrinter printer = start(address.get());
        return () -> {
            synchronized (FujiFilmStandInPrinter.class) {
                printer.server.stop(0);
                started = null;
            }
        };
    }

    /** Starts the printer once per program (later calls return the running one). */
    public static synchronized FujiFilmStandInPrinter start(String address) {
        if (started == null) {
            FujiFilmStandInPrinter printer = new FujiFilmStandInPrinter(
                    System.getProperty("fujifilm.standin.admin.user", "admin"),
                    System.getProperty("fujifilm.standin.admin.password", "admin"));
            printer.listen(address, Integer.getInteger("fujifilm.standin.port", 443));
            started = printer;
        }
        return started;
    }

    private void listen(String address, int port) {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = FujiFilmStandInPrinter.class.getResourceAsStream("printer.p12")) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(address, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "fujifilm-standin-printer");
                t.setDaemon(true);
                // the web service runtime finds its parts through the thread's class loader
                t.setContextClassLoader(FujiFilmStandInPrinter.class.getClassLoader());
                return t;
            }));
            FujiFilmStandInServices services = new FujiFilmStandInServices(this);
            publish("/ssm/Management/StatusConfig", services.new StatusConfig());
            publish("/ssm/Management/XCPPlugin", services.new XcpPlugin());
            publish("/ssm/Management/Csv", services.new Csv());
            publish("/ssm/Management/Exclusion", services.new Exclusion());
            publish("/ssm/Management/ServiceState", services.new ServiceState());
            publish("/ssm/Management/JobLog", services.new JobLog());
            publish("/ssm/Management/Job", services.new Job());
            // the printer's browser hands job flow sheets to the printer itself: no administrator account
            server.createContext("/ssm/Management/JobTemplate", new FujiFilmStandInJobTemplate(this));
            server.createContext("/standin/originals", exchange -> {
                loadOriginals(Integer.parseInt(form(exchange).getOrDefault("sheets", "0")));
                respond(exchange, "originals in feeder: " + originalsInFeeder + "\n");
            });
            server.createContext("/standin/copy-job", exchange -> {
                Map<String, String> form = form(exchange);
                String number = form.containsKey("type") || form.containsKey("account")
                        ? addJob(form.get("user"), form.get("account"), form.getOrDefault("type", "Copy"), form.getOrDefault("size", "A4"),
                                Boolean.parseBoolean(form.get("color")), Integer.parseInt(form.getOrDefault("sheets", "1")))
                        : addCopyJob(form.get("user"), form.getOrDefault("size", "A4"), Boolean.parseBoolean(form.get("color")),
                        Integer.parseInt(form.getOrDefault("sheets", "1")), Integer.parseInt(form.getOrDefault("copies", "1")));
                respond(exchange, "job " + number + "\n");
            });
            server.createContext("/standin/state", exchange -> respond(exchange, "custom services: " + customServiceNames()
                    + "\nplugins: " + pluginStates() + "\nauthentication mode: " + authenticationMode()
                    + "\nrestarts: " + reboots() + "\noriginals in feeder: " + originalsInFeeder
                    + "\nscan jobs: " + scanJobs + "\n"));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in printer did not start on " + address + ":" + port, e);
        }
    }

    private static Map<String, String> form(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String text) throws java.io.IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void publish(String path, Object implementor) {
        HttpContext context = server.createContext(path);
        context.setAuthenticator(new BasicAuthenticator("ssm") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return Objects.equals(user, adminUser) && Objects.equals(password, adminPassword);
            }
        });
        // the JAX-WS reference implementation serves the endpoint on the JDK's HTTPS server
        Endpoint endpoint = new com.sun.xml.ws.spi.ProviderImpl().createEndpoint(null, implementor);
        List<Handler> handlers = new ArrayList<>();
        handlers.add(new FujiFilmStandInServices.ExclusiveContextHeader());
        endpoint.getBinding().setHandlerChain(handlers);
        endpoint.publish(context);
    }

    /** A copy job finished at the printer (paper size such as "A4", color or monochrome). */
    public synchronized String addCopyJob(String user, String paperSize, boolean color, int sheets, int copies) {
        ObjectFactory f = new ObjectFactory();
        AccountingInformation accounting = new AccountingInformation();
        accounting.getUserNamesAndUserIDsAndAccountIDs().addAll(List.of(f.createUserName(user), f.createUserID(user)));
        PrintMediumInformation medium = new PrintMediumInformation();
        medium.getSheetsAndImpressionsAndCopies().addAll(List.of(f.createSheets(String.valueOf(sheets)),
                f.createImpressions(String.valueOf(sheets)), f.createCopies(String.valueOf(copies))));
        PrintMediumDetailInformation detail = new PrintMediumDetailInformation();
        detail.getColorModesAndSizesAndTypes().addAll(List.of(f.createColorMode(color ? "full color" : "monochrome"),
                f.createSize(paperSize), f.createSheets(String.valueOf(sheets)), f.createImpressions(String.valueOf(sheets))));
        return addJob(user, "Copy", "Copy", List.of(accounting, medium, detail));
    }

    /**
     * A scan ("Scan") or fax ("FAX") job finished at the printer, or a copy ("Copy") job charged to
     * an account: accountId as the login plugin records it ("<account id>:<session token>"), or null.
     */
    public synchronized String addJob(String user, String accountId, String type, String paperSize, boolean color, int sheets) {
        ObjectFactory f = new ObjectFactory();
        String number = type.equals("Copy") ? addCopyJob(user, paperSize, color, sheets, 1) : null;
        if (number == null) {
            AccountingInformation accounting = new AccountingInformation();
            accounting.getUserNamesAndUserIDsAndAccountIDs().addAll(List.of(f.createUserName(user), f.createUserID(user)));
            ScanImageInformation image = new ScanImageInformation();
            image.getSheetsAndImpressionsAndInhibitedCodeCancels().add(f.createSheets(String.valueOf(sheets)));
            ScanImageDetailInformation detail = new ScanImageDetailInformation();
            detail.getColorModesAndSizesAndTypes().addAll(List.of(f.createColorMode(color ? "full color" : "monochrome"),
                    f.createSize(paperSize), f.createImpressions(String.valueOf(sheets))));
            number = addJob(user, type, type, List.of(accounting, image, detail));
        }
        if (accountId != null) {
            jobs.getLast().getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations().stream()
                    .filter(AccountingInformation.class::isInstance).map(AccountingInformation.class::cast).findFirst()
                    .orElseThrow().getUserNamesAndUserIDsAndAccountIDs().add(f.createAccountID(accountId));
        }
        return number;
    }

    private String addJob(String user, String type, String detailType, List<Object> information) {
        ObjectFactory f = new ObjectFactory();
        String number = String.valueOf(nextJobNumber++);
        String now = OffsetDateTime.now().withNano(0).toString();
        JobInfo job = new JobInfo();
        job.setJobID(number);
        job.setUser(user);
        job.setStartTime(now);
        job.setCompleteTime(now);
        job.setStatus("completed");
        DeviceJobInformation device = new DeviceJobInformation();
        device.getJobIDsAndJobTypesAndJobDetailTypes().addAll(List.of(f.createJobID(number), f.createStatus("completed"),
                f.createJobType(type), f.createJobDetailType(detailType)));
        job.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations().add(device);
        job.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations().addAll(information);
        jobs.add(job);
        return number;
    }

    /** Writes the jobs in memory to a new job log, as the printer does when its memory fills. */
    public synchronized void writeJobLog() {
        jobLogs.add(new ArrayList<>(jobs));
        jobs.clear();
    }

    /** Lays sheets of originals in the document feeder (0: takes them out). */
    public synchronized void loadOriginals(int sheets) {
        originalsInFeeder = sheets;
        objects.get("scannerStatus").put("DADFOriginalExist", String.valueOf(sheets > 0));
    }

    public synchronized List<String> customServiceNames() {
        return new ArrayList<>(services.keySet());
    }

    public synchronized Map<String, String> pluginStates() {
        return plugins.values().stream().collect(Collectors.toMap(PluginInformation::getIdentifier,
                p -> p.getStatus().name(), (a, b) -> b, LinkedHashMap::new));
    }

    public synchronized String authenticationMode() {
        return objects.get("AccountConfiguration").get("AuthenticationMode");
    }

    public synchronized int reboots() {
        return reboots;
    }
}
