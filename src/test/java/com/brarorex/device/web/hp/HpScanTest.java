/*
 * Walks a user through scanning on the device's screens and follows the host's scan-job records.
 * The first scan-list visit is redirected to account selection, which answers with a redirect at
 * once. The user then picks scan action 1 and starts it; once the progress status reads
 * SCAN_COMPLETED with one file stored, the user sends it and the job must end as SUCCESS. A second
 * scan is started while the printer's scanner is held, then canceled, and must end as CANCELLED;
 * the hold is lifted in finally so a failure leaves the scanner free.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.standin.hp.HpStandinPrinter;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scanning on the screens (user sam): the printer scans, posts the page to the scan receiver and
 * reports through scan-events; the user finishes the scan, then cancels a second one.
 */
class HpScanTest extends HpTestSupport {

    private static final String BASE = "/device-web/hp/" + DEVICE + "/";

    /**
     * Chooses scan action 1, posts the first page's subject field together with the start button,
     * and returns this user's scan job that has no complete reason yet; that is the new job as
     * long as earlier ones have finished.
     */
    private static HostData.ScanJobRecord startScan(HttpClient session) {
        postForm(session, BASE + "scan-list", "scan-action-id=1");
        String location = postForm(session, BASE + "scan-action", "page=1&fields%5Bsubject%5D=Plans&start=")
                .headers().firstValue("Location").orElseThrow();
        assertTrue(location.endsWith("scan-in-progress"), location);
        return HostData.current().scanJobs.values().stream().filter(j -> j.username.equals("sam") && j.completeReason == null)
                .findFirst().orElseThrow();
    }

    private static String status(HttpClient session) {
        return get(session, BASE + "scan-progress-status").body();
    }

    @Test
    void scanSendAndCancel() {
        HpStandinPrinter printer = printer();
        HttpClient session = login("sam", "sam-pw");
        // the first visit goes by the account selection (sam's personal account is chosen at once)
        assertEquals("account-select?return=scan-list", get(session, BASE + "scan-list").headers().firstValue("Location").orElseThrow());
        assertEquals(302, get(session, BASE + "account-select?return=scan-list").statusCode());
        assertTrue(get(session, BASE + "scan-list?returning=true").body().contains("name=\"scan-action-id\" value=\"1\""));
        HostData.ScanJobRecord job = startScan(session);
        await(() -> "SCAN_COMPLETED".equals(status(session)));
        assertEquals(1, HostData.current().scanJobFiles.get(job.id).size());
        assertTrue(get(session, BASE + "scan-prompt").body().contains("id=\"scan-send-form\""));
        String complete = postForm(session, BASE + "scan-send", "").headers().firstValue("Location").orElseThrow();
        assertTrue(get(session, BASE + complete).body().contains("The scan is complete."), complete);
        assertEquals(CompleteReason.SUCCESS, job.completeReason);

        // Holding the scanner keeps the second scan in progress long enough for the cancel to
        // reach it.
        printer.getScanner().hold(true);
        try {
            HostData.ScanJobRecord canceled = startScan(session);
            assertTrue(postForm(session, BASE + "scan-cancel", "").headers().firstValue("Location").orElseThrow()
                    .endsWith("scan-in-progress?canceling=true"));
            await(() -> "JOB_CANCELED".equals(status(session)));
            assertEquals(CompleteReason.CANCELLED, canceled.completeReason);
        } finally {
            printer.getScanner().hold(false);
            get(session, BASE + "logout");
        }
    }
}
