/*
 * Drives the screens of device 1005 over HTTP, as the printer's browser does. A failed login is
 * redirected to a message page. A good login reaches the home page, releases a held job, sees the
 * balance drop and logs out. Both tests share the device that deviceSetUp waits for once, before
 * any test runs, and each test builds its own client.
 */
package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KonicaScreensTest extends KonicaTestSupport {

    private static final String BASE = "/device-web/konica/ioption/1005/";

    @BeforeAll
    static void deviceSetUp() throws InterruptedException {
        // Waits at most about 60 seconds and returns even if the device never got set up, so a
        // slow setup shows up here as failing screens.
        setUp(1005);
    }

    @Test
    void wrongPasswordShowsTheMessagePage() {
        HttpClient client = client();
        get(client, BASE + "start");
        // The login is posted only after the start page was fetched on the same client, as the
        // device's browser would do.
        HttpResponse<String> login = postForm(client, BASE + "processLogin", "username=kim&password=wrong");
        String message = login.headers().firstValue("Location").orElseThrow();
        assertTrue(message.contains("/message?"), message);
        String page = get(client, message.replace("http://127.0.0.1:" + port(), "")).body();
        assertTrue(page.contains("id=\"message\">Invalid username or password."), page);
    }

    @Test
    void loginHomeReleaseAndLogout() {
        HttpClient client = client();
        get(client, BASE + "start");
        String home = postForm(client, BASE + "processLogin", "username=kim&password=kim-pw")
                .headers().firstValue("Location").orElseThrow();
        assertTrue(home.contains("/home"), home);
        assertTrue(get(client, BASE + "home").body().contains("id=\"balance\">$15.00<"));
        String released = postForm(client, BASE + "print-release",
                "release-job=&jobId=job-k1&copies=1&duplexMode=DISABLED&colorMode=GRAYSCALE").body();
        // The released job must also vanish from the returned page's job list.
        assertTrue(released.contains("id=\"release-result\">Released<") && !released.contains("job-k1"), released);
        // Worked number: a one-copy grayscale release charges 0.20, so 15.00 falls to 14.80.
        assertTrue(get(client, BASE + "home").body().contains("id=\"balance\">$14.80<"));
        HttpResponse<String> logout = postForm(client, BASE + "logout", "");
        assertEquals(302, logout.statusCode());
        // Logout redirects back to the init page of the same device.
        assertTrue(logout.headers().firstValue("Location").orElseThrow().endsWith("/1005/init"));
    }
}
