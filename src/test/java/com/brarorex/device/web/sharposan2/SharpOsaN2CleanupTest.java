/*
 * Builds a second device, 1017, on its own printer, logs a user in, unlocks the printer and has it
 * authorise a copy, then removes the device while it is in use. The removal must drop the device
 * from the host data, send the printer back to LOGIN_SCREEN and disable its account. The printer's
 * index page still answers 200 afterwards.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.standin.sharp.SharpOsaPrinter;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Removing a device in use (a copy job authorised) returns its printer to the login screen and forgets its session. */
class SharpOsaN2CleanupTest extends SharpOsaN2TestBase {

    @Test
    void removedDeviceIsCleanedUp() throws Exception {
        addDevice(1017, "Sharp Store");
        String uuid = "SN00117017MN-SharpStore";
        // The SOAP URL names the device by its name, with + for the space.
        SharpOsaPrinter printer = startPrinter(uuid, url(PREFIX + "soap?name=Sharp+Store"));
        // The hello registers this printer with the host before its browser pages are used.
        printer.hello();
        var client = client();
        page(client, PREFIX, uuid, "index", null);
        assertEquals(302, page(client, PREFIX, uuid, "1017/login", "username=leo&password=leo-pw").statusCode());
        open(client, uuid, "1017/unlock");
        // The authorisation leaves the device in use when it is removed.
        printer.authorize("C-leo", EMFPJOBTYPE.COPY, printer.getEnabledAccountId().orElseThrow(), "JOB_MODE_COPIER");

        lifecycle().removeDevice(1017);

        assertNull(hostData().findDevice(1017));
        assertEquals("LOGIN_SCREEN", printer.getScreens().getLast());
        assertFalse(printer.getEnabledAccountId().isPresent());
        // A new client, so nothing from the removed session is sent along.
        assertEquals(200, page(client(), PREFIX, uuid, "index", null).statusCode());
    }
}
