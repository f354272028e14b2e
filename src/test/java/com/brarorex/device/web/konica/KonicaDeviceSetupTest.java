package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.konica.KonicaPrinters;
import com.brarorex.server.standin.konica.KonicaStandInPrinter;

import org.junit.jupiter.api.Test;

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
        assertTrue(printer.getApps().stream().allMatch(app -> app.detailSetting != null && app.node.equals("PPCT1005")));
        assertTrue(KonicaPrinters.web("127.0.0.1").getFiles().keySet().stream().anyMatch(f -> f.endsWith("/boot.html")));
        assertTrue(!printer.isLocked());
    }
}
