/*
 * Checks card login on device 1006 in three ways. First, posting a known card number. Second,
 * swiping that card at the printer's reader, which makes the printer show a login page carrying
 * the card number. Third, posting an unknown card, which stays on the page with an error.
 */
package com.brarorex.device.web.sharposan2;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A known card logs its user in at the printer, also when swiped at its reader; an unknown card is refused. */
class SharpOsaN2CardLoginTest extends SharpOsaN2TestBase {

    @Test
    void cardLogin() throws Exception {
        var client = login("cardnumber=66666666");
        assertTrue(page(client, "1006/home", null).body().contains("Fiona Fox"));
        logout(client);

        printer().swipeCard("66666666");
        // The login URL from the swipe is the last screen the printer showed; its path from 1006/
        // on is then requested with a new client.
        String loginPage = printer().getScreens().getLast();
        assertTrue(loginPage.endsWith("/1006/login?cardnumber=66666666"), loginPage);
        client = client();
        assertEquals(200, page(client, loginPage.substring(loginPage.indexOf("1006/")), null).statusCode());
        // Posting the same card logs in, answering with a redirect.
        assertEquals(302, page(client, "1006/login", "cardnumber=66666666").statusCode());
        logout(client);

        var unknown = page(client(), "1006/login", "cardnumber=99999999");
        // An unknown card answers 200 with the page again, not a redirect.
        assertEquals(200, unknown.statusCode());
        assertTrue(unknown.body().contains("This card is not known"), unknown.body());
    }
}
