package com.brarorex.device.web.sharposan2;

import com.brarorex.server.standin.sharp.SharpOsaPrinter;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A scan runs on the printer from CreateJob to ExecuteJob; the file it uploads joins the host's scan job. */
class SharpOsaN2ScanTest extends SharpOsaN2TestBase {

    @Test
    void scanToEmail() throws Exception {
        var client = login("cardnumber=66666666");
        open(client, "scan-list");
        page(client, "1006/scan-list", "scan-action-id=1");
        var start = page(client, "1006/scan-action", "page=1&fields%5Bsubject%5D=Report&start=");
        assertEquals(302, start.statusCode(), start.body());

        // the back end executes the job on a thread of the user's session
        long until = System.currentTimeMillis() + 10_000;
        while (printer().getJobs().values().stream().noneMatch(SharpOsaPrinter.ScanJob::isExecuted)
                && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        var job = printer().getJobs().entrySet().stream().filter(e -> e.getValue().isExecuted()).reduce((a, b) -> b).orElseThrow();
        SharpOsaPrinter.ScanJob scan = job.getValue();
        String scanJobId = scan.element("delivery-info/file-name");
        assertEquals("FULL_COLOR", scan.element("color-mode"));
        assertTrue(scan.element("delivery-info/http-destination/url").endsWith("/1006/scan-upload"));

        assertEquals(200, printer().deliverScan(job.getKey(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, hostData().scanJobFiles.get(scanJobId).size());
        logout(client);
    }
}
