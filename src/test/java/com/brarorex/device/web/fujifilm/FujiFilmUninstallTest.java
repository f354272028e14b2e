package com.brarorex.device.web.fujifilm;

import com.brarorex.server.host.DeviceLifecycle;
import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.fujifilm.FujiFilmStandInPrinter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Removing device 1004 takes the custom service, the plugin and custom authentication off its
 * printer; the device is then added again and installs anew (the other tests use it).
 */
class FujiFilmUninstallTest extends FujiFilmTestBase {

    @Test
    void uninstall() throws InterruptedException {
        port();
        FujiFilmStandInPrinter printer = FujiFilmStandInPrinter.start("127.0.0.3");
        HostData.DeviceData device = hostData().findDevice(1004);
        await("device registered", () -> "Ready".equals(device.statusText));
        assertTrue(printer.pluginStates().containsValue("RUNNING"));
        DeviceLifecycle lifecycle = bean(DeviceLifecycle.class);

        lifecycle.removeDevice(1004);
        assertFalse(printer.customServiceNames().contains("AIP_52050"), printer.customServiceNames().toString());
        assertTrue(printer.pluginStates().isEmpty(), printer.pluginStates().toString());
        assertEquals("Off", printer.authenticationMode());

        // The same DeviceData object is added back, so the await below reads the status of the
        // very object that was started.
        hostData().devices.add(device);
        lifecycle.startDevice(1004);
        await("device registered again", () -> "Ready".equals(device.statusText));
        // Only the Ready status is awaited; the printer state is then checked once, without
        // polling.
        assertTrue(printer.customServiceNames().contains("AIP_52050") && printer.pluginStates().containsValue("RUNNING")
                && "Custom".equals(printer.authenticationMode()));
    }
}
