/*
 * Shared by the printer tests of this package. printer() starts one printer for device 1006 on
 * first use and registers it by hello. hostData and lifecycle act on the running program through
 * its root context. addDevice and startPrinter add more devices and printers. page sends requests
 * the way the printer's browser does, and login, open, unlock and logout build on it. The port map
 * that startPrinter changes is restored after each test, and await polls for up to ten seconds
 * without failing.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.host.DeviceLifecycle;
import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.standin.sharp.SharpOsaPrinter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The program with the stand-in Sharp printer of device 1006 ("Sharp Reception"), registered by its hello. */
abstract class SharpOsaN2TestBase extends StartedProgram {

    /**
     * The uuid of device 1006's printer; the short page and open overloads always send this one.
     */
    static final String UUID = "SN00112233MN-SharpReception";
    static final String PREFIX = "/device-web/sharp-osa-n2/";
    static final String USER_AGENT = "Mozilla/5.0 (OSA; NetFront NX/1.0)";
    /**
     * Created once by printer() and then shared by every test class in the same JVM that extends
     * this one.
     */
    private static SharpOsaPrinter printer;
    /**
     * Read when the class is initialised, before any test changes the property; null if the
     * property was not set.
     */
    private static final String PORT_MAP = System.getProperty("printer.port-map");

    /**
     * synchronized so that concurrent callers still create only one printer.
     */
    static synchronized SharpOsaPrinter printer() throws Exception {
        if (printer == null) {
            servletContext();
            // the pages the back end pushes to the printer name the port it listens on
            System.setProperty("backend.port", String.valueOf(port()));
            // Port 0 lets the printer take a free port, and the scan app is added before the
            // hello.
            printer = new SharpOsaPrinter(UUID, url(PREFIX + "soap?name=Sharp%20Reception"));
            printer.start(0);
            printer.addOsaApp(url(PREFIX + "scan-app"));
            // The field is set before the hello, so if hello returns null only the first call
            // fails, and later calls get the printer without trying again.
            assertNotNull(printer.hello());
        }
        return printer;
    }

    static HostData hostData() {
        return root().getBean(HostData.class);
    }

    static DeviceLifecycle lifecycle() {
        return root().getBean(DeviceLifecycle.class);
    }

    private static WebApplicationContext root() {
        return (WebApplicationContext) servletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    }

    /** A Sharp device the administrator creates for a printer at 127.0.0.1 (config: key, value, ...); the host runs it. */
    static HostData.DeviceData addDevice(long id, String name, String... config) {
        HostData.DeviceData device = new HostData.DeviceData();
        device.id = id;
        device.type = "EXT_SHARP_OSA_N2";
        device.name = name;
        device.networkAddress = "127.0.0.1";
        device.authModes.add("USERNAME");
        device.functions.add("COPIER");
        device.config.put("system.hostname", "127.0.0.1");
        // Read two at a time as key and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < config.length; i += 2) {
            device.config.put(config[i], config[i + 1]);
        }
        // Added to the host data before startDevice is asked to run it by id.
        hostData().devices.add(device);
        lifecycle().startDevice(id);
        return device;
    }

    /** A stand-in printer (back end's SOAP address: null while it is not set up) that the host reaches at 127.0.0.1:80. */
    static SharpOsaPrinter startPrinter(String uuid, String soapUrl) throws Exception {
        SharpOsaPrinter printer = new SharpOsaPrinter(uuid, soapUrl);
        printer.start(0);
        // Port 80 maps to one printer at a time: each call points it at the newest printer.
        System.setProperty("printer.port-map", "80=" + printer.getPort());
        return printer;
    }

    /** The printer port map as it was before (startPrinter changes it). */
    @AfterEach
    void restorePortMap() {
        // A null PORT_MAP means the property was absent, so it is cleared rather than set.
        if (PORT_MAP == null) {
            System.clearProperty("printer.port-map");
        } else {
            System.setProperty("printer.port-map", PORT_MAP);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds, polling every 100 ms; it returns when time runs out even if the condition
        // is still false, so callers assert after it.
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
    }

    /** A page of the printer's browser: it names the printer and its UI session on each request. */
    static HttpResponse<String> page(HttpClient client, String path, String form) {
        return page(client, PREFIX, UUID, path, form);
    }

    static HttpResponse<String> page(HttpClient client, String prefix, String uuid, String path, String form) {
        // The parameters are joined with & when the path already has a query, else with ?; for
        // example 1006/login becomes 1006/login?DeviceId=<uuid>&UISessionId=ui-1.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(prefix + path
                + (path.contains("?") ? "&" : "?") + "DeviceId=" + uuid + "&UISessionId=ui-1"))).header("User-Agent", USER_AGENT);
        // A null form sends a GET; otherwise the form is POSTed URL-encoded.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return send(client, request);
    }

    /** Logs in at the printer (form: cardnumber=... or username=...&password=...) and goes to the home page. */
    static HttpClient login(String form) throws Exception {
        // Makes sure device 1006 is registered before its pages are used.
        printer();
        HttpClient client = client();
        // index is requested before the login on the same client, as the printer's browser does.
        page(client, "index", null);
        HttpResponse<String> login = page(client, "1006/login", form);
        // A login succeeds only with a redirect; any other answer fails with the page body.
        if (login.statusCode() != 302) {
            throw new AssertionError("Login failed: " + login.body());
        }
        return client;
    }

    /** Opens the printer for the user's own copies and prints, following the account pages on the way. */
    static HttpResponse<String> unlock(HttpClient client) {
        return open(client, "unlock");
    }

    /** Opens a page of device 1006, following the pages it leads to (the account pages). */
    static HttpResponse<String> open(HttpClient client, String path) {
        return open(client, UUID, "1006/" + path);
    }

    /** Opens a page of a device (path: "<device id>/<page>") of the printer with that uuid, following the pages it leads to. */
    static HttpResponse<String> open(HttpClient client, String uuid, String path) {
        // The device prefix, for example 1006/ from 1006/unlock; a redirect's Location is appended
        // to it. A path without a slash gives an empty prefix.
        String device = path.substring(0, path.indexOf('/') + 1);
        HttpResponse<String> response = page(client, PREFIX, uuid, path, null);
        // Every redirect is followed with a GET through page, with the same uuid and session
        // parameters, until an answer is not a 302.
        while (response.statusCode() == 302) {
            response = page(client, PREFIX, uuid, device + response.headers().firstValue("Location").orElseThrow(), null);
        }
        return response;
    }

    static void logout(HttpClient client) {
        // Logs out of device 1006 only; the other devices' tests call their own logout pages
        // through page.
        page(client, "1006/logout", null);
    }
}
