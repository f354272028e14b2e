/*
 * Logs a user in through the support helper and releases one held job by posting its job id to the
 * print-release page. It then checks the host's released-job list and confirms the page no longer
 * shows the job. Logging out must answer with a redirect and end the printer's UI session, whose
 * id the login helper built from the username.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.host.HostData;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user logs in on the device's screens, releases a held job and logs out. */
class HpLoginReleaseLogoutTest extends HpTestSupport {

    @Test
    void userReleasesAJob() {
        var printer = printer();
        HttpClient session = login("carol", "carol-pw");
        String page = get(session, "/device-web/hp/" + DEVICE + "/print-release").body();
        assertTrue(page.contains("Lab results.pdf"), page);

        postForm(session, "/device-web/hp/" + DEVICE + "/print-release?job-id=job-5", "release-job=");
        assertTrue(HostData.current().releasedJobs.stream().anyMatch(j -> j.jobId().equals("job-5")));
        assertFalse(get(session, "/device-web/hp/" + DEVICE + "/print-release").body().contains("Lab results.pdf"));

        HttpResponse<String> logout = get(session, "/device-web/hp/" + DEVICE + "/logout");
        assertEquals(302, logout.statusCode());
        assertTrue(printer.getUi().getEndedSessions().contains("ui-carol"));
    }
}
