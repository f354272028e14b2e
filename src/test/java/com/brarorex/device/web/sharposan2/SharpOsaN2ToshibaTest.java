/*
 * Registers a SharpOsaPrinter under the Toshiba eConnect prefix and then walks one device session
 * through the web pages. The index redirects to device 1007's login, the posted credentials
 * redirect onward, the home page shows the user's name, and logout ends the session. Every page
 * uses the same client and uuid.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.standin.sharp.SharpOsaPrinter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A Toshiba eConnect printer registers as device 1007 under its own prefix, where its user logs in. */
class SharpOsaN2ToshibaTest extends SharpOsaN2TestBase {

    @Test
    void toshibaIndexAndLogin() throws Exception {
        String prefix = "/device-web/toshiba-econnect-n2/";
        String uuid = "SN00107007MN-ToshibaMailRoom";
        // The printer's SOAP address carries its display name as a query, with "+" for each space
        // as form encoding writes it.
        SharpOsaPrinter printer = new SharpOsaPrinter(uuid, url(prefix + "soap?name=Toshiba+Mail+Room"));
        printer.start(0);
        // The printer registers here, before any page is fetched, and the pages below ask for the
        // same uuid.
        assertNotNull(printer.hello());

        // One client serves every page, so whatever the login sets carries through to home and
        // logout.
        var client = client();
        var index = page(client, prefix, uuid, "index", null);
        assertEquals(302, index.statusCode());
        // The check compares only the start of the header, so a query after "1007/login" still
        // passes. orElseThrow fails the test when the header is missing.
        assertTrue(index.headers().firstValue("Location").orElseThrow().startsWith("1007/login"));
        // The form is sent as already encoded, and a successful login answers with a redirect, not
        // 200.
        assertEquals(302, page(client, prefix, uuid, "1007/login", "username=kim&password=kim-pw").statusCode());
        assertTrue(page(client, prefix, uuid, "1007/home", null).body().contains("Kim Kato"));
        // The logout response is not checked.
        page(client, prefix, uuid, "1007/logout", null);
    }
}
