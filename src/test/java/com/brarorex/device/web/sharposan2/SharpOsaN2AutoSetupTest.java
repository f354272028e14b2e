/*
 * Adds device 1016 as staged, starts a printer that has no SOAP address, and deploys the device.
 * The auto-setup must register five event subscriptions on the printer, clear the staged flag,
 * record the deployment status and set the serial number.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.sharp.SharpOsaPrinter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Deploying a staged device sets its printer up through the auto-setup; the printer's hello then completes the deployment. */
class SharpOsaN2AutoSetupTest extends SharpOsaN2TestBase {

    @Test
    void autoSetupRegistersThePrinter() throws Exception {
        HostData.DeviceData device = addDevice(1016, "Sharp Annex", "ext-device.staged", "Y");
        // With a null SOAP address, the printer has no back end address until the auto-setup gives
        // it one.
        SharpOsaPrinter printer = startPrinter("SN00116016MN-SharpAnnex", null);

        lifecycle().deployDevice(1016);

        // await returns silently after 10 seconds, so the count is asserted again below.
        await(() -> printer.getSubscriptions().size() == 5);
        assertEquals(5, printer.getSubscriptions().size());
        assertEquals("N", device.config.get("ext-device.staged"));
        assertTrue(device.deploymentStatus.startsWith("Deployed (auto-setup task"), device.deploymentStatus);
        // The expected serial number is the uuid's digits between SN and MN.
        assertEquals("00116016", device.config.get("system.serial-number"));
    }
}
