/*
 * Checks that removing device 1013 through the lifecycle bean undoes everything the device set up
 * on its printer. It first waits until the printer shows a sign-in message and lists an
 * authentication agent at this program's URL, so the removal undoes a finished setup. It then
 * asserts that the host no longer finds the device and that the printer's agents, buttons, quota
 * configuration, statistics agents and message are all cleared.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.host.DeviceLifecycle;
import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.hp.HpStandinPrinter;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Removing the print-only HP device 1013 unregisters it from its printer: agents, buttons and sign-in message are gone. */
class HpDeviceRemovalTest extends HpTestSupport {

    @Test
    void removedDeviceLeavesItsPrinter() {
        String agent = url("/device-web/hp-ws/atn");
        HostData.DeviceData device = HostData.current().findDevice(1013);
        // The printer is found by the port number in the device's configuration, so a missing key
        // fails here with a NumberFormatException from parseInt.
        HpStandinPrinter printer = HpStandinPrinter.at(Integer.parseInt(device.config.get("ext-device.hp-oxpd.port-num")));
        await(() -> printer.getUi().homescreenMessageText() != null && printer.getAuthentication().getAgents().values()
                .stream().anyMatch(a -> a.getAuthenticationAgent().getUri().equals(agent)));

        WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext()).getBean(DeviceLifecycle.class).removeDevice(1013);

        assertNull(HostData.current().findDevice(1013));
        assertTrue(printer.getAuthentication().getAgents().isEmpty(), printer.getAuthentication().getAgents().toString());
        assertTrue(printer.getUi().getButtons().isEmpty(), printer.getUi().getButtons().toString());
        assertNull(printer.getAgents().getQuotaConfiguration());
        assertTrue(printer.getAgents().getStatisticsAgents().isEmpty());
        assertNull(printer.getUi().homescreenMessageText());
    }
}
