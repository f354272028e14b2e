package com.brarorex.device.web.fujifilm;

import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.fujifilm.FujiFilmStandInPrinter;
import org.junit.jupiter.api.Test;

/** A copy job in the printer's job log is charged to its user by the periodic task (3 grayscale pages, $0.30). */
class FujiFilmJobLogTest extends FujiFilmTestBase {

    @Test
    void copyCharged() throws InterruptedException {
        port();
        HostData.DeviceData device = hostData().findDevice(1004);
        // the first download only notes where the printer's log stands
        await("job log position noted", () -> !hostData().deviceConfig(device, "ext-device.fujifilm.logs-last-job-id").isBlank());
        HostData.UserData fred = hostData().findUser("fred");
        double before = fred.balance;
        FujiFilmStandInPrinter.start("127.0.0.3").addCopyJob("fred", "A4", false, 3, 1);
        await("copy charged", () -> Math.abs(fred.balance - (before - 0.30)) < 1e-9);
    }
}
