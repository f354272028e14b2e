/*
 * Logs a user in on device 1006, unlocks the printer, and then acts as the printer for a copy job.
 * It asks the host to authorise a COPY job on the enabled account, then reports the job completed
 * with 4 pages. The user's balance must fall by 4 times the cost model's grayscale per-page cost.
 */
package com.brarorex.device.web.sharposan2;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** A copy job the printer has authorised is charged to the user when its job-completed event arrives. */
class SharpOsaN2AuthorizationTest extends SharpOsaN2TestBase {

    @Test
    void authorisedCopyIsChargedOnCompletion() throws Exception {
        var client = login("username=fiona&password=fiona-pw");
        unlock(client);
        // Unlocking leaves an account enabled on the printer; the job is authorised and completed
        // on that account.
        String account = printer().getEnabledAccountId().orElseThrow();
        double before = hostData().findUser("fiona").balance;

        assertNotNull(printer().authorize("C-fiona", EMFPJOBTYPE.COPY, account, "JOB_MODE_COPIER").getXmlDocLimits());
        printer().jobCompleted("C-fiona", EMFPJOBTYPE.COPY, account, "JOB_MODE_COPIER", 4, false, "A4");

        // The balance is read back from the host data after the event, not from the value read
        // before it.
        assertEquals(before - 4 * hostData().costModel.grayscalePerPage, hostData().findUser("fiona").balance, 1e-9);
        logout(client);
    }
}
