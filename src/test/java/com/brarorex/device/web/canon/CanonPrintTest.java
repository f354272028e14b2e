/*
 * Checks print release and print settings on device 1001 against HostData: releasing several or
 * all held jobs, cancelling one, pricing a selection and resetting changed settings. released()
 * returns the ids in the host's list of released jobs, so a test can see which jobs were actually
 * sent. Each test logs in with its own client through loggedInAs() and then posts forms or JSON to
 * the release and settings pages.
 */
package com.brarorex.device.web.canon;

import com.brarorex.server.host.HostData;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Print release and print settings on Canon device 1001 (users kate and leo and their held jobs). */
class CanonPrintTest extends CanonTestBase {

    /**
     * Collects the ids into a set, so the order and any repeats in the list do not matter.
     */
    private static Set<String> released() {
        return hostData().releasedJobs.stream().map(HostData.ReleasedJob::jobId).collect(Collectors.toSet());
    }

    @Test
    void releaseSeveral() {
        // multi-jobs with two selected-jobs values releases both chosen jobs in one request.
        String page = postForm(loggedInAs("kate"), BASE + "print-release",
                "multi-jobs=&selected-jobs=kate-1&selected-jobs=kate-2&release-job=").body();
        // The page reports two jobs released and still lists the job that was not chosen.
        assertTrue(page.contains("(2 released)") && page.contains("id=\"job-kate-4\""), page);
        assertFalse(page.contains("id=\"job-kate-1\"") || page.contains("id=\"job-kate-2\""), page);
        assertTrue(released().containsAll(Set.of("kate-1", "kate-2")));
    }

    @Test
    void releaseAll() {
        HttpClient client = loggedInAs("leo");
        HostData.UserData leo = hostData().findUser("leo");
        double before = leo.balance;
        // release-all releases every held job of the user and leaves the no-jobs message.
        String page = postForm(client, BASE + "print-release", "release-all=").body();
        assertTrue(page.contains("id=\"no-jobs\""), page);
        assertTrue(released().containsAll(Set.of("leo-1", "leo-2")));
        // Both jobs together cost 0.70; the delta of 1e-9 absorbs floating-point error in the
        // double balance.
        assertEquals(before - 0.70, leo.balance, 1e-9);
    }

    @Test
    void cancel() {
        // cancel-job with the job-id query cancels just that job.
        String page = postForm(loggedInAs("kate"), BASE + "print-release?job-id=kate-3", "cancel-job=&selected-jobs=").body();
        assertTrue(page.contains("1 job(s) cancelled.") && !page.contains("id=\"job-kate-3\""), page);
        // A cancelled job leaves the held list and must not show up as released.
        assertTrue(hostData().heldJobs.stream().noneMatch(j -> j.id.equals("kate-3")));
        assertFalse(released().contains("kate-3"));
    }

    @Test
    void costOfSelectedJobs() {
        // Forcing grayscale prices this job at 0.50, which reports a saving of $2.00 against the
        // 2.50 the job costs at its original settings.
        String cost = postJson(loggedInAs("kate"), BASE + "print-release/jobs-cost",
                "{\"selectedJobIds\":[\"kate-4\"],\"forceGrayscale\":true,\"forceDuplex\":false}").body();
        assertTrue(cost.contains("\"cost\":\"$0.50\"") && cost.contains("\"savingsMessage\":\"You save $2.00.\""), cost);
    }

    @Test
    void resetSettingsToOriginal() {
        HttpClient client = loggedInAs("kate");
        // Three copies at 2.50 each give a job cost of 7.50.
        postForm(client, BASE + "print-settings", "job-id=kate-4&copies=3&duplexMode=DISABLED&colorMode=COLOR&back=");
        assertTrue(get(client, BASE + "print-settings?job-id=kate-4").body().contains("<span id=\"job-cost\">7.50</span>"));
        // reset-to-original redirects back to the settings page of the same job.
        String location = get(client, BASE + "print-settings?job-id=kate-4&reset-to-original").headers()
                .firstValue("Location").orElse("");
        assertTrue(location.startsWith("print-settings?job-id=kate-4"), location);
        String settings = get(client, BASE + "print-settings?job-id=kate-4").body();
        // After the reset the job is back at one copy and 2.50.
        assertTrue(settings.contains("name=\"copies\" min=\"1\" value=\"1\"")
                && settings.contains("<span id=\"job-cost\">2.50</span>"), settings);
    }
}
