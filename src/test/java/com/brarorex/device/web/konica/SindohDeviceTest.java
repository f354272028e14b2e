package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.service.ServerConfig;
import com.brarorex.server.standin.konica.KonicaPrinters;

import java.io.File;

import org.junit.jupiter.api.Test;

class SindohDeviceTest extends KonicaTestSupport {

    @Test
    void sindohDeviceHasItsOwnTypeAndStores() throws InterruptedException {
        HostData.DeviceData device = setUp(1008);
        // setUp returns even on timeout, so the status is asserted here, with the status text as
        // the failure message.
        assertTrue(isSetUp(device), device.statusText);
        assertEquals("com.brarorex.device.web.sindoh.SindohExtDevice", device.extDevice.getClass().getName());
        assertEquals(2, KonicaPrinters.at("127.0.0.2", 50003).getApps().size());
        String events = new ServerConfig(HostData.current()).getEventStorePath();
        assertTrue(new File(events, "sindoh-sessions.mapdb").isFile());
        assertTrue(new File(events, "sindoh-deviceusers.mapdb").isFile());
    }
}
