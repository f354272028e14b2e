/*
 * Stands in for the printer: a Canon multifunction device running the embedded (MEAP) application
 * of the canon-meap module. It answers the host's status checks on 127.0.0.1 at the device port
 * (8000, the port CanonExtDevice names), and does what the embedded application does
 * after a scan: it puts the scanned files into the scan job's WebDAV folder and calls the server's
 * HEAD scan-upload-complete (or, on a failure, send-scan-failed-event).
 * Run alone with: main [port] (default 8000).
 */
package com.brarorex.server.standin.canon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CanonStandInPrinter {

    public static final String HOST = "127.0.0.1";
    public static final int DEVICE_PORT = 8000;

    private final HttpServer server;
    private final AtomicInteger statusChecks = new AtomicInteger();

    private CanonStandInPrinter(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", exchange -> {
            statusChecks.incrementAndGet();
            byte[] body = "Canon MEAP device: ready".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts the printer at the given port (0: any free port). */
    public static CanonStandInPrinter start(int port) throws IOException {
        return new CanonStandInPrinter(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many status requests the printer has answered. */
    public int statusChecks() {
        return statusChecks.get();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The scan of a job: writes the files (name to content) into the job's folder under the WebDAV
     * root, then reports the upload to the server; returns the HTTP status of that call.
     */
    public static int scan(String serverUrl, long deviceId, String webDavRoot, String jobId, String username,
                           Map<String, byte[]> files) throws IOException, InterruptedException {
        Path folder = Path.of(webDavRoot, jobId);
        Files.createDirectories(folder);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(folder.resolve(file.getKey()), file.getValue());
        }
        return head(serverUrl, deviceId, "scan-upload-complete", jobId, username);
    }

    /** A scan that failed on the printer: reports it to the server; returns the HTTP status. */
    public static int scanFailed(String serverUrl, long deviceId, String jobId, String username)
            throws IOException, InterruptedException {
        return head(serverUrl, deviceId, "send-scan-failed-event", jobId, username);
    }

    private static int head(String serverUrl, long deviceId, String callback, String jobId, String username)
            throws IOException, InterruptedException {
        URI uri = URI.create(serverUrl + "/device-web/canon-meap/" + deviceId + "/" + callback
                + "?jobId=" + URLEncoder.encode(jobId, StandardCharsets.UTF_8)
                + "&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(uri).method("HEAD", HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEVICE_PORT;
        CanonStandInPrinter printer = start(port);
        System.out.println("Canon stand-in printer on http://" + HOST + ":" + printer.port() + "/");
    }
}
