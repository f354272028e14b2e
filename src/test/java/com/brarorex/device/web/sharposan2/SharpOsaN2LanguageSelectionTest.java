/*
 * Switches the page locale of device 1006 from en to ja through set-locale, and checks the
 * Content-Language header before and after the switch.
 */
package com.brarorex.device.web.sharposan2;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The language chosen on the printer's language screen is the locale of the pages that follow. */
class SharpOsaN2LanguageSelectionTest extends SharpOsaN2TestBase {

    @Test
    void chosenLanguage() throws Exception {
        // Called only so that the printer has registered device 1006 before its pages are
        // requested.
        printer();
        var client = client();
        assertEquals("en", page(client, "1006/login", null).headers().firstValue("Content-Language").orElseThrow());
        try {
            assertEquals(302, page(client, "1006/set-locale", "locale=ja&redirect=login").statusCode());
            assertEquals("ja", page(client, "1006/login", null).headers().firstValue("Content-Language").orElseThrow());
        } finally {
            // Set back to en even when an assertion failed, so later requests do not depend on
            // this test's outcome.
            page(client, "1006/set-locale", "locale=en&redirect=login");
        }
    }
}
