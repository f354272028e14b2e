package com.brarorex.device.web.hp;

import com.brarorex.server.standin.hp.HpStandinPrinter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** A card swiped at the printer reaches the accessories callback and logs its user in. */
class HpCardSwipeTest extends HpTestSupport {

    @Test
    void cardSwipeLogsTheUserIn() {
        HpStandinPrinter printer = printer();
        await(() -> printer.getAccessories().isReading(0x3F0, 0x45));
        assertNotNull(printer.getAccessories().swipeCard("11111111"));
        await(() -> "alice".equals(printer.getAuthentication().getSignedInUser()));
        printer.getUi().EndUserSession("panel");
    }
}
