package com.brarorex.device.web.sharposan2;

import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.standin.sharp.SharpOsaPrinter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The program with the stand-in Sharp printer of device 1006 ("Sharp Reception"), registered by its hello. */
abstract class SharpOsaN2TestBase extends StartedProgram {

    static final String UUID = "SN00112233MN-SharpReception";
    static final String PREFIX = "/device-web/sharp-osa-n2/";
    static final String USER_AGENT = "Mozilla/5.0 (OSA; NetFront NX/1.0)";
    private static SharpOsaPrinter printer;

    static synchronized SharpOsaPrinter printer() throws Exception {
        if (printer == null) {
            servletContext();
            // the pages the back end pushes to the printer name the port it listens on
            System.setProperty("backend.port", String.valueOf(port()));
            printer = new SharpOsaPrinter(UUID, url(PREFIX + "soap?name=Sharp%20Reception"));
            printer.start(0);
            printer.addOsaApp(url(PREFIX + "scan-app"));
            assertNotNull(printer.hello());
        }
        return printer;
    }

    static HostData hostData() {
        return ((WebApplicationContext) servletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE)).getBean(HostData.class);
    }

    /** A page of the printer's browser: it names the printer and its UI session on each request. */
    static HttpResponse<String> page(HttpClient client, String path, String form) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(PREFIX + path
                + (path.contains("?") ? "&" : "?") + "DeviceId=" + UUID + "&UISessionId=ui-1"))).header("User-Agent", USER_AGENT);
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return send(client, request);
    }

    /** Logs in at the printer (form: cardnumber=... or username=...&password=...) and goes to the home page. */
    static HttpClient login(String form) throws Exception {
        printer();
        HttpClient client = client();
        page(client, "index", null);
        HttpResponse<String> login = page(client, "1006/login", form);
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
        HttpResponse<String> response = page(client, "1006/" + path, null);
        while (response.statusCode() == 302) {
            response = page(client, "1006/" + response.headers().firstValue("Location").orElseThrow(), null);
        }
        return response;
    }

    static void logout(HttpClient client) {
        page(client, "1006/logout", null);
    }
}
