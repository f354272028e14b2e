/*
 * Adds device 1018 with a ping period of 0, which the host reports as a configuration error. It
 * then sets both periods to 1 and starts the device while no printer answers. Finally it starts
 * the device's printer and sends its hello, after which the status must become OK and the status
 * text Ready.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.host.HostData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host checks a device's configuration before it runs it, then checks that its printer answers. */
class SharpOsaN2StatusCheckTest extends SharpOsaN2TestBase {

    @Test
    void configAndStatusChecks() throws Exception {
        String ping = "ext-device.sharp-osa-n2.period.ping";
        HostData.DeviceData device = addDevice(1018, "Sharp Copy Room", ping, "0");
        assertTrue(device.statusText.startsWith("Configuration error"), device.statusText);

        // Port 80 is mapped to port 1, and the test expects no printer to answer there;
        // restorePortMap undoes this after the test.
        System.setProperty("printer.port-map", "80=1");
        device.config.put(ping, "1");
        device.config.put("ext-device.sharp-osa-n2.period.error", "1");
        lifecycle().startDevice(1018);
        // Starting the device fills in 5 for the native job commit timeout.
        assertEquals("5", device.config.get("ext-device.sharp-osa-n2.timeout.native-job-commit.secs"));
        // await returns quietly on timeout, so the status is asserted again with its text as the
        // message.
        await(() -> device.status.contains("does not answer"));
        assertTrue(device.status.contains("does not answer"), device.status);

        // startPrinter remaps port 80 to this new printer, so the next pings reach it.
        startPrinter("SN00118018MN-SharpCopyRoom", url(PREFIX + "soap?name=Sharp+Copy+Room")).hello();
        await(() -> "OK".equals(device.status) && "Ready".equals(device.statusText));
        assertEquals("Ready", device.statusText);
    }
}
