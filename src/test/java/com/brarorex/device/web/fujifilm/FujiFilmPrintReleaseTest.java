/*
 * Releases a held job by posting the print-release form for its job id. It then checks at once,
 * without polling, that the host data lists the job as released and that the balance fell by
 * $1.00.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.server.host.HostData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A held job released at the Fujifilm device: the balance falls by its cost (2 color pages, $1.00). */
class FujiFilmPrintReleaseTest extends FujiFilmTestBase {

    @Test
    void release() {
        HostData.UserData fiona = hostData().findUser("fiona");
        double before = fiona.balance;
        postForm(loggedInAs("fiona"), BASE + "print-release?job-id=fiona-1", "release-job=&selected-jobs=");
        assertTrue(hostData().releasedJobs.stream().anyMatch(job -> job.jobId().equals("fiona-1")));
        assertEquals(before - 1.00, fiona.balance, 1e-9);
    }
}
