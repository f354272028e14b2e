package com.brarorex.device.web.hp;

import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.hp.HpStandinPrinter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** HP Pro device 1014 (printer at 127.0.0.4): a card swiped at the printer reaches the Pro callbacks and logs its user in. */
class HpProCardSwipeTest extends HpTestSupport {

    @Test
    void proCardSwipeLogsTheUserIn() {
        String callback = url("/device-web/AccessoriesCallbackHandlerPro");
        HostData.DeviceData device = HostData.current().findDevice(1014);
        HpStandinPrinter printer = HpStandinPrinter.at(Integer.parseInt(device.config.get("ext-device.hp-oxpd.port-num")));
        await(() -> printer.getAccessories().isReading(0x3F0, 0x45));
        assertEquals(callback, printer.getAccessories().getOwned().getFirst().getCallback().getUri());
        assertNotNull(printer.getAccessories().swipeCard("77777777"));
        await(() -> "pat".equals(device.loggedInUser));
    }
}
