/*
 * Simulates a card swipe on the printer of device 1014 and follows its effects through the host's
 * data. The user becomes the device's logged-in user, the held job leaves the held list, a
 * released-job record names the device, and the balance drops by that record's cost.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.hp.HpStandinPrinter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * HP Pro device 1014 (printer at 127.0.0.4, swipe to release): a card swiped at the printer reaches
 * the Pro callbacks, logs its user in and releases the user's held jobs, charging their cost.
 */
class HpProCardSwipeTest extends HpTestSupport {

    @Test
    void proCardSwipeLogsTheUserInAndReleasesHerJobs() {
        String callback = url("/device-web/AccessoriesCallbackHandlerPro");
        HostData data = HostData.current();
        HostData.DeviceData device = data.findDevice(1014);
        HpStandinPrinter printer = HpStandinPrinter.at(Integer.parseInt(device.config.get("ext-device.hp-oxpd.port-num")));
        await(() -> printer.getAccessories().isReading(0x3F0, 0x45));
        assertEquals(callback, printer.getAccessories().getOwned().getFirst().getCallback().getUri());
        double balance = data.findUser("pat").balance;
        assertNotNull(printer.getAccessories().swipeCard("77777777"));
        await(() -> "pat".equals(device.loggedInUser));
        await(() -> data.heldJobs.stream().noneMatch(j -> j.id.equals("pat-1")));
        HostData.ReleasedJob released = data.releasedJobs.stream().filter(j -> j.jobId().equals("pat-1")).findFirst().orElseThrow();
        assertEquals(1014, released.deviceId());
        // Compared with a tolerance of 1e-9 because balances are doubles: 10.00 minus a cost of
        // 0.30 need not give exactly 9.70.
        assertEquals(balance - released.cost(), data.findUser("pat").balance, 1e-9);
    }
}
