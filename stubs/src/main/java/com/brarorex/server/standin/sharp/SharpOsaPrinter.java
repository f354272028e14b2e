/*
 * Stands in for the printer: a Sharp OSA multifunction printer (or a Toshiba eConnect one) as the back end
 * sees it. It serves the printer's operations of the OSA core web service on 127.0.0.1 (the back end's
 * client insists on a URL) and keeps in memory what it is told: the event subscriptions, the screens it
 * is asked to show, the access list and limits of the enabled user, its scan jobs and their settings.
 * It makes the printer's calls to the back end: hello at start, job authorisation, job events, card
 * swipes, and the delivery of a scanned file to the address a scan job names.
 * GET /state on its port prints what it holds. POST /auto-setup (form: server=<back-end SOAP URL>,
 * admin=<user>) is the host's auto-setup: the printer takes the back end's address and says hello to it.
 * POST /scan scans the originals for the scan job the back end executed: the printer has the job
 * authorised, delivers the file and reports the finished job.
 *
 * Run on its own: SharpOsaPrinter <printer port> <back-end SOAP URL> [device name]
 * e.g. 9191 http://127.0.0.1:8080/device-web/sharp-osa-n2/soap
 */
package com.brarorex.server.standin.sharp;

import com.sun.net.httpserver.HttpServer;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.MessageHeaders;
import com.sun.xml.ws.developer.JAXWSProperties;
import com.sun.xml.ws.spi.ProviderImpl;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.WebServiceException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.sc.schemas.mfp.osa_1_1.*;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SharpOsaPrinter {

    static final String SERVICE_PATH = "/osa/mfpcore";
    private static final QName SERVICE = new QName(MFPCoreWSSoap.NAMESPACE, "MFPCoreWS");
    private static final QName PORT = new QName(MFPCoreWSSoap.NAMESPACE, "MFPCoreWSSoap");
    private static final QName SECURITY_HEADER = new QName(MFPCoreWSSoap.NAMESPACE, "security-header");
    private static final String GENERIC = "1.0";

    private final String uuid;
    private volatile String backEndSoapUrl;
    private volatile String autoSetupBy;
    private final AtomicInteger nextJob = new AtomicInteger(1);

    // what the back end told the printer
    private final Map<EEVENTIDTYPE, String> subscriptions = new LinkedHashMap<>();
    private final List<String> screens = new ArrayList<>();
    private final Map<String, ScanJob> jobs = new LinkedHashMap<>();
    /** The results of the printer's own jobs (copy, print, ...) that have finished, by job id. */
    private final Map<String, JOBRESULTSBASETYPE> finishedJobs = new LinkedHashMap<>();
    private String licenseKey;
    private String uiSessionId;
    private ACLDOCTYPE enabledAcl;
    private String enabledAccountId;
    private LIMITSDOCTYPE enabledLimits;
    /** The OSA applications set up on the printer: sub mode to address. */
    private final Map<String, String> osaApps = new LinkedHashMap<>();

    private HttpServer server;
    private Endpoint endpoint;

    public SharpOsaPrinter(String uuid, String backEndSoapUrl) {
        this.uuid = uuid;
        this.backEndSoapUrl = backEndSoapUrl;
    }

    /** Serves the printer's web service on 127.0.0.1 at the given port (0: any free port). */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // its handlers load classes (JAXB) through the printer's class loader, as its own threads do
        ClassLoader loader = SharpOsaPrinter.class.getClassLoader();
        server.setExecutor(task -> {
            Thread.currentThread().setContextClassLoader(loader);
            task.run();
        });
        endpoint = new ProviderImpl().createEndpoint(null, new SharpOsaPrinterPort(this));
        endpoint.publish(server.createContext(SERVICE_PATH));
        server.createContext("/state", exchange -> {
            byte[] body = describe().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/auto-setup", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            int status = "POST".equals(exchange.getRequestMethod()) && form.containsKey("server") ? 204 : 400;
            if (status == 204) {
                backEndSoapUrl = form.get("server");
                autoSetupBy = form.get("admin");
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            if (status == 204) {
                // the printer applies the setting, then registers with the back end
                new Thread(this::hello, "auto-setup-hello").start();
            }
        });
        server.createContext("/scan", exchange -> {
            Optional<String> executed = executedScanJob();
            int status = "POST".equals(exchange.getRequestMethod()) && executed.isPresent() ? 202 : 409;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            if (status == 202) {
                // the printer scans on its own thread: the back end calls it back while the scan is delivered
                new Thread(() -> scan(executed.get()), "scan").start();
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (endpoint != null) {
            endpoint.stop();
            server.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Registers an OSA application (e.g. the back end's scan-app page) under the next free sub mode. */
    public synchronized String addOsaApp(String address) {
        String subMode = "OSA_APPLICATION_" + (osaApps.size() + 1);
        osaApps.put(subMode, address);
        return subMode;
    }

    // ===== what the printer serves (called through SharpOsaPrinterPort) =====

    synchronized void headerReceived(WebServiceContext context) {
        MessageHeaders headers = (MessageHeaders) context.getMessageContext().get(JAXWSProperties.INBOUND_HEADER_LIST_PROPERTY);
        Header header = headers == null ? null : headers.get(SECURITY_HEADER, true);
        if (header == null) {
            throw new WebServiceException("No security header");
        }
        try {
            SECURITYSOAPHEADERTYPE security = header.readAsJAXB(
                    JAXBContext.newInstance(SECURITYSOAPHEADERTYPE.class).createUnmarshaller());
            if (security.getLicenseKey() == null || security.getLicenseKey().isBlank()) {
                throw new WebServiceException("No licence key in the security header");
            }
            licenseKey = security.getLicenseKey();
        } catch (JAXBException e) {
            throw new WebServiceException(e);
        }
    }

    synchronized GetDeviceSettingsResponse deviceSettings(String generic) {
        GetDeviceSettingsResponse response = new GetDeviceSettingsResponse();
        response.setGeneric(generic);
        DEVICESETTINGTYPE setting = new DEVICESETTINGTYPE();
        setting.setOsaInfo(new ArrayOfPROPERTYTYPE());
        // Only one OSA setting ("acm" enabled) is ever reported, unlike a real printer, which
        // reports its settings as they are configured.
        setting.getOsaInfo().getProperty().add(property("acm", "enabled"));
        response.setDeviceSetting(setting);
        SCREENSTYPE screenList = new SCREENSTYPE();
        osaApps.forEach((subMode, address) -> {
            SCREENINFOTYPE screen = new SCREENINFOTYPE();
            screen.setMainMode("SHARP_OSA");
            screen.setSubMode(subMode);
            screen.setAppAddress(address);
            screenList.getScreen().add(screen);
        });
        response.setScreens(screenList);
        return response;
    }

    synchronized void subscribe(EEVENTIDTYPE eventType, String sinkUrl, boolean subscribe) {
        if (subscribe) {
            subscriptions.put(eventType, sinkUrl);
        } else {
            subscriptions.remove(eventType);
        }
    }

    synchronized void showScreen(String uiSession, SHOWSCREENTYPE screen) {
        if (uiSession != null && !uiSession.isEmpty()) {
            uiSessionId = uiSession;
        }
        if (screen.getMfpScreen() != null) {
            screens.add(screen.getMfpScreen().name());
            if (screen.getMfpScreen() == EMFPSHOWSCREENTYPE.LOGIN_SCREEN) {
                // the login screen ends the enabled user's session on the printer
                enabledAcl = null;
                enabledAccountId = null;
                enabledLimits = null;
            }
        } else if (screen.getAppScreen() != null) {
            screens.add(screen.getAppScreen());
        } else if (screen.getDefaultScreen() != null) {
            screens.add(screen.getDefaultScreen().getMainMode() + "/" + screen.getDefaultScreen().getSubMode());
        }
    }

    synchronized void enable(ACLDOCTYPE acl, LIMITSDOCTYPE limits) {
        enabledAcl = acl;
        enabledAccountId = acl.getUserInfo() == null ? null : acl.getUserInfo().getAccountId();
        enabledLimits = limits;
    }

    synchronized OSAJOBIDTYPE createJob(EMFPJOBTYPE type, String uiSession) {
        if (enabledAcl == null) {
            throw new WebServiceException("The printer is not enabled for a user");
        }
        String uid = "J" + nextJob.getAndIncrement();
        jobs.put(uid, new ScanJob(type, uiSession));
        OSAJOBIDTYPE id = new OSAJOBIDTYPE();
        id.setUid(uid);
        id.setJobType(type);
        id.setUISessionId(uiSession);
        return id;
    }

    synchronized ScanJob job(OSAJOBIDTYPE id) {
        ScanJob job = jobs.get(id.getUid());
        if (job == null) {
            throw new WebServiceException("No job " + id.getUid());
        }
        return job;
    }

    /** The scan job the back end executed that has not been scanned yet. */
    synchronized Optional<String> executedScanJob() {
        return jobs.entrySet().stream().filter(e -> e.getValue().executed && e.getValue().status != EJOBSTATUSTYPE.FINISHED)
                .map(Map.Entry::getKey).reduce((first, last) -> last);
    }

    synchronized void closeJob(OSAJOBIDTYPE id) {
        job(id);
        jobs.remove(id.getUid());
    }

    synchronized EXECUTEDJOBSTYPE jobResults(OSAJOBIDTYPE id) {
        EXECUTEDJOBSTYPE executed = new EXECUTEDJOBSTYPE();
        ScanJob job = jobs.get(id.getUid());
        if (job != null && job.executed) {
            executed.getJobResults().add(job.results(id.getUid()));
        } else if (finishedJobs.containsKey(id.getUid())) {
            executed.getJobResults().add(finishedJobs.get(id.getUid()));
        }
        return executed;
    }

    /** The scan settings a job of the printer accepts; a job's elements are filled in from them. */
    synchronized XMLDOCDSCTYPE settableElements(EMFPJOBTYPE type) {
        if (type != EMFPJOBTYPE.SCAN) {
            throw new WebServiceException("No settable elements for " + type);
        }
        COMPLEXDSCTYPE scan = complex("scan");
        for (String name : new String[] {"color-mode", "file-format", "rotation", "duplex-mode", "resolution",
                "compression", "compression-ratio", "special-mode", "original-source", "preview"}) {
            scan.getProperty().add(propertyDsc(name));
        }
        PROPERTYDSCTYPE size = propertyDsc("original-size");
        size.setAllowedValueList(new ALLOWEDVALUELISTTYPE());
        for (String allowed : new String[] {"AUTO", "A3", "A4", "A4_R", "A5", "A5_R", "B4", "B5", "B5_R", "LETTER",
                "LETTER_R", "LEGAL", "LEDGER", "INVOICE", "INVOICE_R", "FOOLSCAP", "8K", "16K", "16K_R", "8_1/2X13_2/5"}) {
            size.getAllowedValueList().getAllowed().add(allowed);
        }
        scan.getProperty().add(size);
        COMPLEXDSCTYPE delivery = complex("delivery-info");
        delivery.getProperty().add(propertyDsc("file-name"));
        delivery.getProperty().add(propertyDsc("transfer-protocol"));
        COMPLEXDSCTYPE http = complex("http-destination");
        http.getProperty().add(propertyDsc("url"));
        delivery.getComplex().add(http);
        scan.getComplex().add(delivery);
        COMPLEXDSCTYPE custom = complex("custom");
        COMPLEXDSCTYPE message = complex("message");
        message.getProperty().add(propertyDsc("next-scan-dialog"));
        custom.getComplex().add(message);
        scan.getComplex().add(custom);
        XMLDOCDSCTYPE doc = new XMLDOCDSCTYPE();
        doc.getComplex().add(scan);
        return doc;
    }

    // ===== what the printer holds =====

    public synchronized Map<EEVENTIDTYPE, String> getSubscriptions() {
        return new LinkedHashMap<>(subscriptions);
    }

    public synchronized List<String> getScreens() {
        return new ArrayList<>(screens);
    }

    public synchronized String getLicenseKey() {
        return licenseKey;
    }

    /** The printer account the enabled user works under (the account jobs are authorised for). */
    public synchronized Optional<String> getEnabledAccountId() {
        return Optional.ofNullable(enabledAccountId);
    }

    public synchronized Optional<LIMITSDOCTYPE> getEnabledLimits() {
        return Optional.ofNullable(enabledLimits);
    }

    /** The limit the enabled user has on a function (COPY, SCANNER, ...) in a colour mode (FULL-COLOR, MONOCHROME). */
    public synchronized Optional<BigInteger> getEnabledLimit(String function, String colorMode) {
        return getEnabledLimits().stream().flatMap(doc -> doc.getLimits().stream())
                .filter(limits -> function.equals(limits.getSysName()))
                .flatMap(limits -> limits.getProperty().stream())
                .flatMap(property -> property.getLimit().stream())
                .filter(limit -> colorMode.equals(limit.getSysName()))
                .map(LIMITTYPE::getValue).findFirst();
    }

    public synchronized Map<String, ScanJob> getJobs() {
        return new LinkedHashMap<>(jobs);
    }

    public synchronized String describe() {
        StringBuilder text = new StringBuilder();
        text.append("uuid: ").append(uuid).append('\n');
        text.append("back end: ").append(backEndSoapUrl).append(autoSetupBy == null ? "" : " (auto-setup by " + autoSetupBy + ")")
                .append('\n');
        text.append("licence key received: ").append(licenseKey != null).append('\n');
        text.append("ui session: ").append(uiSessionId).append('\n');
        subscriptions.forEach((event, sink) -> text.append("subscribed: ").append(event).append(" -> ").append(sink).append('\n'));
        screens.forEach(screen -> text.append("screen: ").append(screen).append('\n'));
        text.append("enabled: ").append(enabledAcl != null).append(enabledAccountId == null ? "" : " account " + enabledAccountId)
                .append('\n');
        if (enabledLimits != null) {
            for (LIMITSTYPE limits : enabledLimits.getLimits()) {
                for (PROPERTYLIMITTYPE property : limits.getProperty()) {
                    for (LIMITTYPE limit : property.getLimit()) {
                        text.append("limit: ").append(limits.getSysName()).append(' ').append(limit.getSysName())
                                .append(" = ").append(limit.getValue()).append('\n');
                    }
                }
            }
        }
        jobs.forEach((uid, job) -> text.append("job: ").append(uid).append(' ').append(job).append('\n'));
        finishedJobs.forEach((uid, job) -> text.append("finished job: ").append(uid).append(' ')
                .append(job.getMfpJobId().getJobId().getJobType()).append('\n'));
        return text.toString();
    }

    // ===== what the printer calls on the back end =====

    private MFPCoreWSSoap backEnd() {
        MFPCoreWSSoap port = new ProviderImpl()
                .createServiceDelegate(MFPCoreWS.class.getResource("MFPCoreWS.wsdl"), SERVICE, Service.class)
                .getPort(PORT, MFPCoreWSSoap.class);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, backEndSoapUrl);
        return port;
    }

    private DEVICEINFOTYPE deviceInfo() {
        DEVICEINFOTYPE info = new DEVICEINFOTYPE();
        info.setUuid(uuid);
        // The OSA version is fixed here, unlike a real printer, which reports the version its
        // firmware supports.
        info.setOsaversion("5.1");
        return info;
    }

    /** The printer starts: it tells the back end where its web service is, what it can do and its initial access list and limits. */
    public HelloResponse hello() {
        Hello hello = new Hello();
        hello.setGeneric(GENERIC);
        hello.setDeviceInfo(deviceInfo());
        // The product version is fixed whatever printer is imitated, unlike a real one, which
        // reports its own firmware.
        hello.setProductVersion("0780K100");
        ACCESSPOINTTYPE service = new ACCESSPOINTTYPE();
        service.setURLType(EADDRESSPOINTTYPE.SOAP);
        // the back end addresses the printer at the address the hello comes from, plus this
        service.setValue(":" + getPort() + SERVICE_PATH);
        hello.setMfpWebServices(new MFPWEBSERVICESTYPE());
        hello.getMfpWebServices().getWebService().add(service);
        hello.setExtensions(new MFPEXTENSIONSTYPE());
        for (String dataType : new String[] {"offline-support", "hid"}) {
            AUTHEXTENSIONTYPE extension = new AUTHEXTENSIONTYPE();
            extension.setDataType(dataType);
            hello.getExtensions().getAuthExtension().add(extension);
        }
        CREDENTIALSTYPE credentials = new CREDENTIALSTYPE();
        credentials.setAccountId("osa");
        hello.setCredentials(credentials);
        hello.setXmlDocAcl(initialAcl());
        hello.setXmlDocLimits(initialLimits());
        return backEnd().hello(hello);
    }

    /** A card is swiped at the printer's own reader. */
    public NotifyUserCredentialsResponse swipeCard(String cardNumber) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element data = document.createElementNS(MFPCoreWSSoap.NAMESPACE, "card-data");
        data.setTextContent(Base64.getEncoder().encodeToString(cardNumber.getBytes(StandardCharsets.UTF_8)));
        CREDENTIALSTYPE user = new CREDENTIALSTYPE();
        user.setMetadata(new OPAQUEDATATYPE());
        user.getMetadata().getAny().add(data);
        NotifyUserCredentials credentials = new NotifyUserCredentials();
        credentials.setGeneric(GENERIC);
        credentials.setDeviceInfo(deviceInfo());
        credentials.setUserInfo(user);
        return backEnd().notifyUserCredentials(credentials);
    }

    /** The printer asks before it runs a job of its own (copy, print, fax, scan) for the account logged in on it. */
    public AuthorizeResponse authorize(String jobUid, EMFPJOBTYPE type, String accountId, String jobMode) {
        Authorize request = new Authorize();
        request.setGeneric(GENERIC);
        request.setDeviceInfo(deviceInfo());
        request.setUserInfo(account(accountId));
        request.setMfpJobId(mfpJobId(jobUid, type));
        request.setJobSettings(new JOBSETTINGSTYPE());
        request.getJobSettings().setJobMode(property(jobMode, null));
        return backEnd().authorize(request);
    }

    /** The printer reports a finished job of its own: pages out on one paper size, in colour or not. */
    public EventResponse jobCompleted(String jobUid, EMFPJOBTYPE type, String accountId, String jobMode,
            int pages, boolean color, String paperSize) {
        DETAILSONJOBCOMPLETEDTYPE details = new DETAILSONJOBCOMPLETEDTYPE();
        details.setJobResults(finishJob(jobUid, type, accountId, jobMode, pages, color, paperSize));
        return sendEvent(accountId, details);
    }

    /** A job of the printer's own finishes (its results are there to be asked for) without the printer reporting it. */
    public synchronized JOBRESULTSBASETYPE finishJob(String jobUid, EMFPJOBTYPE type, String accountId, String jobMode,
            int pages, boolean color, String paperSize) {
        JOBRESULTSBASETYPE results = type == EMFPJOBTYPE.COPY ? new JOBRESULTSCOPYTYPE()
                : type == EMFPJOBTYPE.PRINT ? new JOBRESULTSPRINTTYPE() : new JOBRESULTSSCANTYPE();
        results.setMfpJobId(mfpJobId(jobUid, type));
        results.setJobMode(property(jobMode, null));
        results.setUserInfo(account(accountId));
        results.setJobStatus(status(EJOBSTATUSTYPE.FINISHED));
        results.setProperties(new ArrayOfPROPERTYSETTYPE());
        // A finished job always reports one-sided output and a completed copy count of 1, whatever
        // the job did, unlike a real printer, which reports the job's actual settings and counts.
        results.getProperties().getProperty().add(propertySet("duplex-mode", "1SIDED"));
        RESOURCEPAPERTYPE paper = new RESOURCEPAPERTYPE();
        paper.getProperty().add(propertySet("papersize", paperSize));
        paper.getProperty().add(propertySet("color-mode", color ? "FULL-COLOR" : "MONOCHROME"));
        paper.setSheetCount(pages);
        paper.getCopiesCount().add(completed(1));
        results.setResources(new RESOURCESTYPE());
        results.getResources().getPaperOut().add(paper);
        finishedJobs.put(jobUid, results);
        return results;
    }

    private EventResponse sendEvent(String accountId, EVENTDETAILSTYPE details) {
        EVENTDATATYPE data = new EVENTDATATYPE();
        data.setDeviceInfo(deviceInfo());
        data.setUserInfo(account(accountId));
        data.setDetails(details);
        Event event = new Event();
        event.setGeneric(GENERIC);
        event.setEventData(data);
        return backEnd().event(event);
    }

    private void scan(String jobUid) {
        try {
            // The delivered file is a fixed few-line PDF naming the printer's uuid, unlike a real
            // printer, which sends the images it scanned from the originals.
            deliverScan(jobUid, ("%PDF-1.4\n% scanned by " + uuid + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            System.err.println("Scan of job " + jobUid + " failed: " + e);
        }
    }

    /**
     * The scan of an executed job: the printer has it authorised for the enabled user, sends the file to
     * the address the job's elements name, under the job's file name, and reports the finished job.
     */
    public int deliverScan(String jobUid, byte[] content) throws IOException, InterruptedException {
        ScanJob job;
        String accountId;
        synchronized (this) {
            job = jobs.get(jobUid);
            if (job == null || !job.executed) {
                throw new IllegalStateException("No executed scan job " + jobUid);
            }
            accountId = enabledAccountId;
        }
        authorize(jobUid, EMFPJOBTYPE.SCAN, accountId, ScanJob.JOB_MODE);
        String url = job.element("delivery-info/http-destination/url");
        String fileName = job.element("delivery-info/file-name") + "_" + jobUid + ".pdf";
        String boundary = "osa-" + System.nanoTime();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(content, 0, body, head.length, content.length);
        System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
        HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.discarding());
        synchronized (this) {
            // The page count goes up by one for each delivery, whatever the file holds, unlike a
            // real printer, which counts the sheets it scanned.
            job.pages++;
            job.status = EJOBSTATUSTYPE.FINISHED;
        }
        DETAILSONJOBCOMPLETEDTYPE details = new DETAILSONJOBCOMPLETEDTYPE();
        details.setJobResults(job.results(jobUid));
        sendEvent(accountId, details);
        return response.statusCode();
    }

    // ===== the printer's own data =====

    private ACLDOCTYPE initialAcl() {
        ACLDOCTYPE acl = new ACLDOCTYPE();
        acl.setUserInfo(new CREDENTIALSBASETYPE());
        acl.getMfpFeature().add(feature("COPY"));
        ACLMAINFEATURETYPE print = feature("PRINT");
        print.setSettingConstraints(new ArrayOfACLPROPERTYTYPE());
        ACLPROPERTYTYPE colorMode = new ACLPROPERTYTYPE();
        colorMode.setSysName("color-mode");
        for (String setting : new String[] {"monochrome", "full-color"}) {
            ACLSETTINGTYPE value = new ACLSETTINGTYPE();
            value.setSysName(setting);
            colorMode.getSetting().add(value);
        }
        print.getSettingConstraints().getProperty().add(colorMode);
        acl.getMfpFeature().add(print);
        ACLMAINFEATURETYPE imageSend = feature("IMAGE-SEND");
        for (String sub : new String[] {"SCANNER", "PC-FAX-SEND", "PC-IFAX-SEND"}) {
            ACLSUBFEATURETYPE subFeature = new ACLSUBFEATURETYPE();
            subFeature.setSysName(sub);
            imageSend.getSubFeature().add(subFeature);
        }
        acl.getMfpFeature().add(imageSend);
        ACLMAINFEATURETYPE settings = feature("SETTINGS");
        for (String sub : new String[] {"WEB-SETTINGS", "SYSTEM-SETTINGS"}) {
            ACLSUBFEATURETYPE subFeature = new ACLSUBFEATURETYPE();
            subFeature.setSysName(sub);
            subFeature.setDetails(new ArrayOfACLDETAILTYPE());
            ACLDETAILTYPE detail = new ACLDETAILTYPE();
            detail.setSysName("OSA-SETTINGS");
            subFeature.getDetails().getDetail().add(detail);
            settings.getSubFeature().add(subFeature);
        }
        acl.getMfpFeature().add(settings);
        return acl;
    }

    private static LIMITSDOCTYPE initialLimits() {
        LIMITSDOCTYPE doc = new LIMITSDOCTYPE();
        for (String function : new String[] {"COPY", "PRINT", "SCANNER", "FAX-SEND"}) {
            LIMITSTYPE limits = new LIMITSTYPE();
            limits.setSysName(function);
            PROPERTYLIMITTYPE colorMode = new PROPERTYLIMITTYPE();
            colorMode.setSysName("color-mode");
            for (String mode : new String[] {"FULL-COLOR", "MONOCHROME"}) {
                LIMITTYPE limit = new LIMITTYPE();
                limit.setSysName(mode);
                // Every function gets the same limit in both colour modes, unlike a real printer,
                // whose limits come from the settings made on it.
                limit.setValue(BigInteger.valueOf(99999999));
                colorMode.getLimit().add(limit);
            }
            limits.getProperty().add(colorMode);
            doc.getLimits().add(limits);
        }
        return doc;
    }

    private static ACLMAINFEATURETYPE feature(String name) {
        ACLMAINFEATURETYPE feature = new ACLMAINFEATURETYPE();
        feature.setSysName(name);
        return feature;
    }

    private static COMPLEXDSCTYPE complex(String name) {
        COMPLEXDSCTYPE complex = new COMPLEXDSCTYPE();
        complex.setSysName(name);
        return complex;
    }

    private static PROPERTYDSCTYPE propertyDsc(String name) {
        PROPERTYDSCTYPE property = new PROPERTYDSCTYPE();
        property.setSysName(name);
        property.setValue("");
        return property;
    }

    private static PROPERTYTYPE property(String name, String value) {
        PROPERTYTYPE property = new PROPERTYTYPE();
        property.setSysName(name);
        property.setValue(value);
        return property;
    }

    private static PROPERTYSETTYPE propertySet(String name, String value) {
        PROPERTYSETTYPE property = new PROPERTYSETTYPE();
        property.setSysName(name);
        property.setValue(value);
        return property;
    }

    private static CREDENTIALSBASETYPE account(String accountId) {
        CREDENTIALSBASETYPE account = new CREDENTIALSBASETYPE();
        account.setAccountId(accountId);
        return account;
    }

    private static MFPJOBIDTYPE mfpJobId(String uid, EMFPJOBTYPE type) {
        OSAJOBIDTYPE jobId = new OSAJOBIDTYPE();
        jobId.setUid(uid);
        jobId.setJobType(type);
        MFPJOBIDTYPE mfpJobId = new MFPJOBIDTYPE();
        mfpJobId.setJobId(jobId);
        return mfpJobId;
    }

    /** A count of a job's paper as the printer reports it once the job has completed. */
    private static JOBCOUNTTYPE completed(int value) {
        JOBCOUNTTYPE count = new JOBCOUNTTYPE();
        count.setAt(EJOBMARKTYPE.COMPLETED);
        count.setValue(value);
        return count;
    }

    private static JOBSTATUSTYPE status(EJOBSTATUSTYPE value) {
        JOBSTATUSTYPE status = new JOBSTATUSTYPE();
        status.setStatus(value);
        return status;
    }

    /** A job the back end created on the printer, with the settings it was given. */
    public static final class ScanJob {
        static final String JOB_MODE = "JOB_MODE_SCAN_TO_HTTP";
        private final EMFPJOBTYPE type;
        private final String uiSession;
        private XMLDOCSETTYPE elements;
        private boolean executed;
        private boolean readEnd;
        private int pages;
        private EJOBSTATUSTYPE status = EJOBSTATUSTYPE.STARTED;

        ScanJob(EMFPJOBTYPE type, String uiSession) {
            this.type = type;
            this.uiSession = uiSession;
        }

        synchronized void setElements(XMLDOCSETTYPE elements) {
            this.elements = elements;
        }

        synchronized void execute() {
            if (elements == null) {
                throw new WebServiceException("The job has no elements set");
            }
            executed = true;
        }

        synchronized void readEnd() {
            readEnd = true;
        }

        synchronized void cancel() {
            status = EJOBSTATUSTYPE.CANCELED;
        }

        synchronized JOBSTATUSTYPE status() {
            return SharpOsaPrinter.status(status);
        }

        public synchronized boolean isExecuted() {
            return executed;
        }

        synchronized JOBRESULTSBASETYPE results(String uid) {
            JOBRESULTSSCANTYPE results = new JOBRESULTSSCANTYPE();
            results.setMfpJobId(mfpJobId(uid, type));
            results.setJobMode(property(JOB_MODE, null));
            results.setJobStatus(status());
            results.setResources(new RESOURCESTYPE());
            RESOURCEPAPERTYPE paper = new RESOURCEPAPERTYPE();
            paper.getProperty().add(propertySet("papersize", element("original-size")));
            paper.setSheetCount(pages);
            paper.getCopiesCount().add(completed(1));
            results.getResources().getPaperOut().add(paper);
            return results;
        }

        /** The value set for a path of the job's elements, e.g. "delivery-info/file-name". */
        public synchronized String element(String path) {
            if (elements == null || elements.getComplex().isEmpty()) {
                return null;
            }
            String[] names = path.split("/");
            COMPLEXSETTYPE complex = elements.getComplex().get(0);
            for (int i = 0; i < names.length - 1 && complex != null; i++) {
                String name = names[i];
                complex = complex.getComplex().stream().filter(c -> name.equals(c.getSysName())).findFirst().orElse(null);
            }
            if (complex == null) {
                return null;
            }
            return complex.getProperty().stream().filter(p -> names[names.length - 1].equals(p.getSysName()))
                    .map(PROPERTYSETTYPE::getValue).findFirst().orElse(null);
        }

        @Override
        public synchronized String toString() {
            return type + " ui-session=" + uiSession + " status=" + status + " executed=" + executed
                    + " read-end=" + readEnd + " pages=" + pages + " file-name=" + element("delivery-info/file-name")
                    + " destination=" + element("delivery-info/http-destination/url")
                    + " color-mode=" + element("color-mode") + " original-size=" + element("original-size");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String backEnd = args[1];
        String name = args.length > 2 ? args[2] : "sharp-printer";
        String uuid = "SN00112233MN-" + name.replaceAll("\\W", "");
        SharpOsaPrinter printer = new SharpOsaPrinter(uuid, backEnd + (backEnd.contains("?") ? "&" : "?") + "name="
                + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8));
        printer.start(port);
        String prefix = backEnd.replaceFirst("/soap.*$", "");
        printer.addOsaApp(prefix + "/scan-app");
        System.out.println("Printer " + uuid + " serving http://127.0.0.1:" + printer.getPort() + SERVICE_PATH
                + " (state: http://127.0.0.1:" + printer.getPort() + "/state)");
        System.out.println("hello: " + (printer.hello() != null));
    }
}
