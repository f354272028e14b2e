/*
 * Starts the program once per JVM, on first use, and keeps it in a static shared by all test
 * classes. Every helper reaches the server through servletContext(), so any first call starts it.
 * Each client() is a separate cookie session that never follows redirects, and send wraps checked
 * failures so tests can stay plain.
 */
package com.brarorex.server.host;

import jakarta.servlet.ServletContext;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Base of the tests: the program as its start joins it (HostServer, once per test JVM, on a free
 * port of 127.0.0.1), and plain HTTP calls against it.
 */
public abstract class StartedProgram {

    /**
     * This stays null until the first servletContext() call, and nothing here stops the server.
     */
    private static Tomcat tomcat;

    /** The running program's servlet context (started on first use). */
    protected static synchronized ServletContext servletContext() {
        // synchronized ensures that tests calling at once start only one server. If the start
        // fails, the field stays null, so the next call tries again.
        if (tomcat == null) {
            try {
                tomcat = HostServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("The program did not start", e);
            }
        }
        // The root web application is the context Tomcat's host holds under the empty name.
        return ((Context) tomcat.getHost().findChild("")).getServletContext();
    }

    protected static int port() {
        // This is called only so the server is running before its connector's port is read.
        servletContext();
        return tomcat.getConnector().getLocalPort();
    }

    protected static String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** A client with its own cookies (one device session), following no redirects. */
    protected static HttpClient client() {
        // With redirects off, tests see the 302 and its Location themselves. A separate
        // CookieManager per client keeps two clients as two sessions.
        return HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    protected static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) {
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Checked failures such as IOException become unchecked, so test methods need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    protected static HttpResponse<String> get(HttpClient client, String path) {
        // The path is appended directly after the port, so it must start with "/".
        return send(client, HttpRequest.newBuilder(URI.create(url(path))).GET());
    }

    /** POSTs a form (already URL-encoded: "a=1&b=2"). */
    protected static HttpResponse<String> postForm(HttpClient client, String path, String form) {
        // The form is sent exactly as given, with no encoding added here.
        return send(client, HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    protected static HttpResponse<String> postJson(HttpClient client, String path, String json) {
        return send(client, HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }
}
