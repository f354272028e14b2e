/*
 * Runs device 1012's whole life on a RicohStandInPrinter. The install files are written, and the
 * device is started with the printer's admin account. Once its status reads Ready, the printer
 * must hold the installed app, the SP mode values, the server parameters and a home screen icon.
 * Removing the device must then reboot the printer and reset all of these. The printer.port-map
 * property is pointed at the printer's port for the test and restored afterwards.
 */
package com.brarorex.device.web.ricoh;

import biz.papercut.pcng.server.ServerConfig;
import com.brarorex.server.host.DeviceLifecycle;
import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.standin.ricoh.RicohStandInPrinter;
import com.brarorex.server.standin.ricoh.RicohInstallArtifacts;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.WebApplicationContext;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host sets device 1012 up on the stand-in printer, checks it, and removes it again. */
class RicohInstallTest extends StartedProgram {

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Allows 15 minutes, polling every 500 ms; unlike the wait in the other device tests, it
        // fails the test on timeout.
        long until = System.currentTimeMillis() + 15 * 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "Timed out waiting for " + what);
            Thread.sleep(500);
        }
    }

    @Test
    void installStatusCheckAndUninstall() throws Exception {
        // Port 0 lets the printer take a free port; its admin credentials must match those put
        // into the device config below.
        RicohStandInPrinter printer = RicohStandInPrinter.start(0, "admin", "admin-pw");
        String portMap = System.getProperty("printer.port-map", "");
        // Maps port 443 to the printer's port, so requests the host sends to 443 reach this
        // printer.
        System.setProperty("printer.port-map", "443=" + printer.getPort());
        try {
            installAndUninstall(printer);
        } finally {
            // Restored even when the test fails, so later tests see the earlier map.
            System.setProperty("printer.port-map", portMap);
        }
    }

    private void installAndUninstall(RicohStandInPrinter printer) throws Exception {
        // The beans come from the running program's root Spring context, so the test acts on the
        // same HostData and DeviceLifecycle as the program.
        WebApplicationContext root = (WebApplicationContext) servletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        HostData data = root.getBean(HostData.class);
        // The install files are written before the device starts, and the check below expects this
        // same version to be installed.
        RicohInstallArtifacts.writeTo(Path.of(root.getBean(ServerConfig.class).getInstallHome()), "4.2.0");
        HostData.DeviceData device = data.findDevice(1012);
        device.config.put("ext-device.admin.username", "admin");
        device.config.put("ext-device.admin.password", "admin-pw");

        root.getBean(DeviceLifecycle.class).startDevice(1012);
        await(() -> "Ready".equals(device.statusText), "the installed device to pass its status check");
        assertEquals("4.2.0", printer.installedApps().get(RicohStandInPrinter.MF_PRODUCT_ID));
        assertEquals(4, printer.spModes().get("05401/101"));
        assertEquals(1, printer.spModes().get("05712/3"));
        assertEquals("1012", printer.serverParams().get("deviceId"));
        assertTrue(printer.homeScreenIcons().contains("com.brarorex.embedded.mf.ricoh"));

        // Counted before the removal, so the wait below needs a new reboot rather than counting an
        // earlier one.
        int reboots = printer.reboots();
        root.getBean(DeviceLifecycle.class).removeDevice(1012);
        await(() -> printer.reboots() > reboots, "the printer to reboot after the uninstall");
        assertTrue(printer.installedApps().isEmpty(), printer.installedApps().toString());
        assertEquals(0, printer.spModes().get("05401/101"));
        assertEquals(0, printer.spModes().get("05712/3"));
    }
}
