/*
 * Runs scans through device 1006's pages and the printer. The host creates and executes a scan job
 * on the printer; the printer then uploads the file, and the host charges it. The first test
 * checks the job's settings and that the upload joins the host's scan job files. The second runs
 * scans on two printers at once, finishes the second printer's scan first, and expects each user
 * to be charged for one scanned page.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.standin.sharp.SharpOsaPrinter;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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
        // Starting the scan answers with a redirect.
        assertEquals(302, start.statusCode(), start.body());

        // the back end executes the job on a thread of the user's session
        long until = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 seconds; if no job was executed by then, orElseThrow below fails the
        // test.
        while (printer().getJobs().values().stream().noneMatch(SharpOsaPrinter.ScanJob::isExecuted)
                && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        // reduce((a, b) -> b) keeps the last executed entry in the map's iteration order.
        var job = printer().getJobs().entrySet().stream().filter(e -> e.getValue().isExecuted()).reduce((a, b) -> b).orElseThrow();
        SharpOsaPrinter.ScanJob scan = job.getValue();
        // The delivery file name is the host's scan job id, and the uploaded file is looked up
        // under it below.
        String scanJobId = scan.element("delivery-info/file-name");
        assertEquals("FULL_COLOR", scan.element("color-mode"));
        assertTrue(scan.element("delivery-info/http-destination/url").endsWith("/1006/scan-upload"));

        // The printer delivers under its own job key; 200 means the host accepted the file.
        assertEquals(200, printer().deliverScan(job.getKey(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, hostData().scanJobFiles.get(scanJobId).size());
        logout(client);
    }

    @Test
    void scansOnTwoPrintersAreChargedEach() throws Exception {
        var client = login("username=dan&password=dan-pw");
        startScan(client, UUID, "1006");
        // This printer's executed job is taken before the second device is added.
        String job = executedJob(printer());
        var device = addDevice(1019, "Sharp Studio");
        // The scanner function and scan action 1 let startScan choose action 1 on the new device
        // too.
        device.functions.add("SCANNER");
        device.scanActions.add(1L);
        String uuid = "SN00119019MN-SharpStudio";
        SharpOsaPrinter other = startPrinter(uuid, url(PREFIX + "soap?name=Sharp+Studio"));
        // The scan app is added before the hello, in the same order printer() uses for device
        // 1006.
        other.addOsaApp(url(PREFIX + "scan-app"));
        other.hello();
        var otherClient = client();
        page(otherClient, PREFIX, uuid, "index", null);
        page(otherClient, PREFIX, uuid, "1019/login", "username=zoe&password=zoe-pw");
        startScan(otherClient, uuid, "1019");
        // Both balances are read before either file is delivered or sent.
        double zoe = hostData().findUser("zoe").balance;
        double dan = hostData().findUser("dan").balance;

        // the other printer's scan finishes first, while this printer's is still under way
        other.deliverScan(executedJob(other), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        page(otherClient, PREFIX, uuid, "1019/scan-send", null);
        printer().deliverScan(job, "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        page(client, "1006/scan-send", null);

        // Each user is charged exactly one scanPerPage, so neither scan was booked to the other
        // user.
        assertEquals(zoe - hostData().costModel.scanPerPage, hostData().findUser("zoe").balance, 1e-9);
        assertEquals(dan - hostData().costModel.scanPerPage, hostData().findUser("dan").balance, 1e-9);
        page(otherClient, PREFIX, uuid, "1019/logout", null);
        logout(client);
    }

    private static void startScan(HttpClient client, String uuid, String deviceId) {
        // open follows the redirects from scan-list before the scan action is chosen.
        open(client, uuid, deviceId + "/scan-list");
        page(client, PREFIX, uuid, deviceId + "/scan-list", "scan-action-id=1");
        page(client, PREFIX, uuid, deviceId + "/scan-action", "page=1&fields%5Bsubject%5D=Notes&start=");
    }

    /** The job the back end executed on the printer last. */
    private static String executedJob(SharpOsaPrinter printer) throws InterruptedException {
        // await does not fail on timeout; if no job was executed, orElseThrow below throws.
        await(() -> printer.getJobs().values().stream().anyMatch(SharpOsaPrinter.ScanJob::isExecuted));
        return printer.getJobs().entrySet().stream().filter(e -> e.getValue().isExecuted())
                .map(Map.Entry::getKey).reduce((a, b) -> b).orElseThrow();
    }
}
