/*
 * Drives the device's kiosk and status pages over HTTP. Anonymous clients get the spinner and
 * integration-in-progress pages and are redirected from the kiosk entry to login. A user then logs
 * in on one client, and the login token taken from that redirect lets a second, separate client
 * pass the kiosk entry straight to the home path. The logged-in session then reaches the
 * access-device page and sees a printer error, passed in the query string, on the print-release
 * page.
 */
package com.brarorex.device.web.hp;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The kiosk entry, spinner, access-device and integration-in-progress pages, and a printer error on print release (user uma). */
class HpKioskPagesTest extends HpTestSupport {

    private static final String BASE = "/device-web/hp/" + DEVICE + "/";

    @Test
    void kioskAndStatusPages() {
        printer();
        assertTrue(get(client(), BASE + "kiosk").headers().firstValue("Location").orElseThrow().startsWith("login"));
        assertTrue(get(client(), BASE + "spinner").body().contains("id=\"spinner\""));
        assertTrue(get(client(), BASE + "integration-in-progress").body().contains("id=\"integration-in-progress\""));
        assertEquals(200, postForm(client(), BASE + "integration-in-progress", "").statusCode());

        HttpClient session = client();
        get(session, BASE + "login");
        HttpResponse<String> login = postForm(session, BASE + "login", "username=uma&password=uma-pw");
        // Everything up to and including login-token= is cut from the redirect, so a Location of
        // home?login-token=ab12 leaves ab12.
        String token = login.headers().firstValue("Location").orElseThrow().replaceAll(".*login-token=", "");
        String kiosk = send(client(), HttpRequest.newBuilder(URI.create(url(BASE + "kiosk?login-token=" + token))))
                .headers().firstValue("Location").orElseThrow();
        assertTrue(kiosk.endsWith("?home-path=/device-web/hp/" + DEVICE + "/home") && !kiosk.startsWith("login"), kiosk);
        assertTrue(get(session, BASE + "access-device").body().contains("href=\"/device-web/hp/" + DEVICE + "/home\""));
        assertTrue(get(session, BASE + "print-release?perror=Out+of+paper").body().contains("id=\"printer-error\" class=\"error\">Out of paper<"));
        get(session, BASE + "logout");
    }
}
