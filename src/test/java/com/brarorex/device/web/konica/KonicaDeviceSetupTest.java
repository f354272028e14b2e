/*
 * Covers setting up device 1005 on its printer and stopping a device whose setup fails. The first
 * test checks that the printer ends with the three applications registered under the device's
 * node, the boot page uploaded to the printer's web store, and the panel unlocked. The second adds
 * a device to the host data whose printer refuses its administrator password, starts it, and waits
 * for its status to leave OK. It then requires that stopping the device returns within 30 seconds.
 */
package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarorex.server.host.DeviceLifecycle;
import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.konica.KonicaPrinters;
import com.brarorex.server.standin.konica.KonicaStandInPrinter;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

class KonicaDeviceSetupTest extends KonicaTestSupport {

    @Test
    void settingUpRegistersTheAppsOnThePrinter() throws InterruptedException {
        HostData.DeviceData device = setUp(1005);
        assertTrue(isSetUp(device), device.statusText);
        assertEquals("OK", device.status);
        KonicaStandInPrinter printer = KonicaPrinters.at("127.0.0.1", 50003);
        // the i-Option authentication, scan and pull print applications (types 7, 8 and 9)
        assertEquals(java.util.Set.of((short) 7, (short) 8, (short) 9), printer.getApps().stream()
                .map(app -> app.functionVersion.getApplicationType()).collect(java.util.stream.Collectors.toSet()));
        // Every application must carry detail settings and be registered under the node PPCT
        // followed by the device id.
        assertTrue(printer.getApps().stream().allMatch(app -> app.detailSetting != null && app.node.equals("PPCT1005")));
        assertTrue(KonicaPrinters.web("127.0.0.1").getFiles().keySet().stream().anyMatch(f -> f.endsWith("/boot.html")));
        assertTrue(!printer.isLocked());
    }

    @Test
    void aDeviceWhoseSetupFailsStopsWhenAsked() throws InterruptedException {
        HostData.DeviceData device = new HostData.DeviceData();
        device.id = 1095;
        device.type = "EXT_KONICA_MINOLTA_3";
        device.name = "Konica Minolta Lobby";
        device.networkAddress = "127.0.0.95";
        device.functions.addAll(java.util.List.of("COPIER", "RELEASE"));
        device.config.putAll(HostData.current().findDevice(1005).config);
        device.config.put("system.hostname", "127.0.0.95");
        // the printer's administrator password is not the one the device is set up with
        KonicaPrinters.start("127.0.0.95", 50003, new KonicaStandInPrinter("KONICA MINOLTA stand-in", "admin", "other"));
        DeviceLifecycle lifecycle = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext())
                .getBean(DeviceLifecycle.class);
        HostData.current().devices.add(device);
        lifecycle.startDevice(1095);
        // Polls every 250 ms for up to 30 seconds while the status still reads OK.
        for (int i = 0; i < 120 && "OK".equals(device.status); i++) {
            Thread.sleep(250);
        }
        assertTrue(!"OK".equals(device.status), device.statusText);
        // The preemptive timeout runs the stop in another thread and fails the test if the stop
        // blocks past 30 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> lifecycle.stopDevice(1095));
        HostData.current().devices.remove(device);
    }
}
