package com.brarorex.device.web.hp;

import com.brarorex.device.web.hp.pro.accessories.HpOxpProAccessoriesEventService;
import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.hp.HpStandinPrinter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * HP Pro device 1014 (printer at 127.0.0.4, swipe to release): a card swiped at the printer reaches
 * the Pro callbacks, logs its user in and releases the user's held jobs, charging their cost. The
 * card number, the user's login credential, stays out of the log even at debug level.
 */
class HpProCardSwipeTest extends HpTestSupport {

    @Test
    void proCardSwipeLogsTheUserInAndReleasesHerJobs() {
        String callback = url("/device-web/AccessoriesCallbackHandlerPro");
        HostData data = HostData.current();
        HostData.DeviceData device = data.findDevice(1014);
        HpStandinPrinter printer = HpStandinPrinter.at(Integer.parseInt(device.config.get("ext-device.hp-oxpd.port-num")));
        // The callback owner is checked only after the accessory reports reading, so the assertion
        // does not race the device's setup.
        await(() -> printer.getAccessories().isReading(0x3F0, 0x45));
        assertEquals(callback, printer.getAccessories().getOwned().getFirst().getCallback().getUri());
        // The balance is read before the swipe so the charge can later be checked as a difference.
        double balance = data.findUser("pat").balance;
        // A copy-on-write list, because the appender may be called on other threads while the test
        // reads it.
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger logger = (Logger) LogManager.getLogger(HpOxpProAccessoriesEventService.class);
        AbstractAppender appender = new AbstractAppender("swipe", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        logger.addAppender(appender);
        // Debug level makes the service emit its detailed lines, so the card-number check also
        // covers debug output.
        logger.setLevel(Level.DEBUG);
        try {
            assertNotNull(printer.getAccessories().swipeCard("77777777"));
            await(() -> "pat".equals(device.loggedInUser));
        } finally {
            logger.removeAppender(appender);
            // Null makes the logger take its level from the configuration again.
            logger.setLevel(null);
        }
        assertTrue(logged.stream().anyMatch(line -> line.contains("Complete Card Number read")), logged.toString());
        // The check before this one proves card logging happened, so this one cannot pass on an
        // empty list.
        assertTrue(logged.stream().noneMatch(line -> line.contains("77777777")), logged.toString());
        await(() -> data.heldJobs.stream().noneMatch(j -> j.id.equals("pat-1")));
        HostData.ReleasedJob released = data.releasedJobs.stream().filter(j -> j.jobId().equals("pat-1")).findFirst().orElseThrow();
        assertEquals(1014, released.deviceId());
        // The 1e-9 tolerance absorbs rounding in double subtraction.
        assertEquals(balance - released.cost(), data.findUser("pat").balance, 1e-9);
    }
}
