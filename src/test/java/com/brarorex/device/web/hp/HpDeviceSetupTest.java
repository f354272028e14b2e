/*
 * Waits until the device is registered with its printer, then checks that setup added everything
 * expected: an authentication agent and a print-release button pointing at this program, quota and
 * authorization configuration, exactly one statistics agent, a home-screen message and no UI
 * context left open.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.standin.hp.HpStandinPrinter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host sets the HP device up on its printer: agents, buttons and sign-in message are there. */
class HpDeviceSetupTest extends HpTestSupport {

    @Test
    void deviceRegistersWithItsPrinter() {
        HpStandinPrinter printer = printer();
        assertTrue(printer.getAuthentication().getAgents().values().stream()
                .anyMatch(a -> a.getAuthenticationAgent().getUri().endsWith("/device-web/hp-ws/atn")));
        assertTrue(printer.getUi().getButtons().values().stream()
                .anyMatch(b -> b.getBrowserTarget().getWebApplication().getUri().endsWith("/print-release")));
        assertNotNull(printer.getAgents().getQuotaConfiguration());
        // Exactly one is expected, so a setup that added a second statistics agent would fail
        // here.
        assertEquals(1, printer.getAgents().getStatisticsAgents().size());
        assertNotNull(printer.getAuthorization().getConfiguration());
        assertNotNull(printer.getUi().homescreenMessageText());
        assertTrue(printer.getUi().getUiContexts().isEmpty(), "integration page released");
    }
}
