/*
 * Tests the pages around the device's own screens. One test covers the home page buttons built
 * from configured applications. The other follows a session through the custom service file, the
 * saved return target, the scan pages and logout. Most requests go through one logged-in client,
 * while a second, fresh client stands for the device reading and resetting the return target by
 * session token.
 */
package com.brarorex.device.web.fujifilm;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Fujifilm pages around the device's own screens. */
class FujiFilmScreensTest extends FujiFilmTestBase {

    /**
     * The app-to-destination task maps the configured applications (the printer's Copy and the
     * web application in its slot 1) onto home page buttons; one chosen opens through unlock.
     */
    @Test
    void appToDestination() throws InterruptedException {
        HttpClient client = loggedInAs("jun");
        // The buttons appear only once the app-to-destination task has run, so the home page is
        // polled for up to a minute.
        await("applications on the home page", () -> get(client, BASE + "home").body().contains("value=\"Hours\""));
        assertTrue(get(client, BASE + "home").body().contains("value=\"Copier\""));
        String unlock = follow(client, postForm(client, BASE + "custom-app", "custom-service-key=Hours")).body();
        assertTrue(unlock.contains("data-app-name=\"Hours\" data-initial-screen=\"callUiApp:webservice1\""), unlock);
        get(client, BASE + "home"); // the home page clears the choice (it is shared by all sessions)
    }

    /**
     * The custom service file, the return target kept with the saved session (read and reset by
     * the device with its token), a busy scanner, the printer's scan job id, and logout.
     */
    @Test
    void sessionScreens() {
        HttpResponse<String> csProp = get(client(), BASE + "login/csProp.xml");
        assertTrue(csProp.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
        assertTrue(csProp.body().contains("<Id>AIP_52050</Id>"), csProp.body());

        HttpClient client = loggedInAs("jun");
        // Registering a scan job before any scan has been started is refused with 412.
        assertEquals(412, registerScanJob(client).statusCode());
        Matcher token = Pattern.compile("data-session-token=\"([^\"]+)\"").matcher(follow(client, get(client, BASE + "scan-list")).body());
        assertTrue(token.find());
        // This separate client has no login; only the session token ties its requests to the
        // user's session.
        HttpClient device = client();
        String unlockTo = BASE + "get-unlock-to?session-token=" + token.group(1);
        assertEquals("scan-list?returning=true", get(device, unlockTo).body());
        assertEquals(200, postForm(device, BASE + "reset-unlock-to?session-token=" + token.group(1), "").statusCode());
        // After the reset, the same token yields an empty body.
        assertEquals("", get(device, unlockTo).body());

        get(client, BASE + "scan-list?returning=true");
        postForm(client, BASE + "scan-list", "scan-action-id=1");
        // The too-many-jobs query makes the scan action page show the busy message.
        assertTrue(get(client, BASE + "scan-action?too-many-jobs").body().contains("The scanner is busy."));
        postForm(client, BASE + "scan-action", "page=1&fields%5Bsubject%5D=Report&start=");
        // Once a scan has been started, the same request with job id 42 succeeds.
        assertEquals(200, registerScanJob(client).statusCode());
        get(client, BASE + "scan-stop");

        // the device session saved at unlock sends the login page to init, until logout clears it
        assertTrue(get(client, BASE + "login").headers().firstValue("Location").orElse("").endsWith("init"));
        assertEquals(302, get(client, BASE + "logout").statusCode());
        assertEquals(200, get(client, BASE + "login").statusCode());
    }

    /**
     * Posts an empty body to register-scan-job with the fixed job id 42. The two calls in
     * sessionScreens differ only in whether a scan was started before them.
     */
    private static HttpResponse<String> registerScanJob(HttpClient client) {
        return send(client, HttpRequest.newBuilder(URI.create(url(BASE + "register-scan-job?jobId=42")))
                .POST(HttpRequest.BodyPublishers.noBody()));
    }
}
