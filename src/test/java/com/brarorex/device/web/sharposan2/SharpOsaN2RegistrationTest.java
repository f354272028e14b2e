/*
 * Checks what the printer's hello leaves behind: a subscription to every EEVENTIDTYPE value, a
 * license key, device 1006's serial number, and an index page that redirects to the login.
 */
package com.brarorex.device.web.sharposan2;

import java.util.EnumSet;

import jp.sc.schemas.mfp.osa_1_1.EEVENTIDTYPE;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The printer's hello registers it as device 1006; its browser's index then routes to the login. */
class SharpOsaN2RegistrationTest extends SharpOsaN2TestBase {

    @Test
    void helloRegistersAndIndexRoutesToLogin() throws Exception {
        // printer() sends the hello on its first call, so this line registers the printer if no
        // earlier test did.
        assertEquals(EnumSet.allOf(EEVENTIDTYPE.class), printer().getSubscriptions().keySet());
        assertNotNull(printer().getLicenseKey());
        // The serial number is the uuid's digits between SN and MN.
        assertEquals("00112233", hostData().findDevice(1006).config.get("system.serial-number"));

        var index = page(client(), "index", null);
        assertEquals(302, index.statusCode());
        assertTrue(index.headers().firstValue("Location").orElseThrow().startsWith("1006/login"));
    }
}
